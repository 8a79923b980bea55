package com.pridator.anywhere.vpn.protocol

/** A [Transport] over a connection opened through the previous hops of a chain. */
class TunneledTransport(tunnel: Transport) : Transport by tunnel
