package com.pridator.anywhere.vpn.protocol.xhttp

/** One connection of the XHTTP transport, as the functions that use it. */
class TransportClosures(
    val send: suspend (ByteArray) -> Unit,
    val sendAsync: suspend (ByteArray) -> Unit,
    val receive: suspend () -> ByteArray,
    val close: () -> Unit,
)
