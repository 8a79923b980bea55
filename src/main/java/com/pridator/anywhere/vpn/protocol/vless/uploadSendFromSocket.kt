/*
 * Wraps a socket's send as a suspend closure.
 */
package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.util.NioSocket

internal fun uploadSendFromSocket(socket: NioSocket): suspend (ByteArray) -> Unit =
    { data -> socket.send(data) }
