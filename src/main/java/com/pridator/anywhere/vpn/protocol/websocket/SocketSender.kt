package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.util.NioSocket

/** Adapter turning a raw [NioSocket] into the WebSocket layer's sender. */
internal fun socketSender(socket: NioSocket): suspend (ByteArray) -> Unit = { data -> socket.send(data) }
