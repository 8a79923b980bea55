/*
 * Wraps a socket's receive as a suspend closure.
 */
package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.util.NioSocket

internal fun uploadReceiveFromSocket(socket: NioSocket): suspend () -> ByteArray =
    { socket.receive() }
