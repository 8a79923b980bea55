/*
 * Exposes a socket's receive call as a suspending receiver function.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.util.NioSocket

internal fun socketReceiver(socket: NioSocket): suspend () -> ByteArray = { socket.receive() }
