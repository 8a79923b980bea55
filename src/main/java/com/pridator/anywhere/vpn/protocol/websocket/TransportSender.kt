/*
 * Turns any Transport's send into a suspending sender function.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.protocol.Transport

internal fun transportSender(transport: Transport): suspend (ByteArray) -> Unit = transport::send
