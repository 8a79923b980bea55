package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.protocol.TunneledTransport

// MARK: - Tunnel adapters

internal fun uploadSendFromTunnel(transport: TunneledTransport): suspend (ByteArray) -> Unit =
    { data -> transport.send(data) }
