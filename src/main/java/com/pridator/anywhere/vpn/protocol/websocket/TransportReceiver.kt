/*
 * Turns any Transport's receive into a suspending receiver function.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.protocol.Transport

internal fun transportReceiver(transport: Transport): suspend () -> ByteArray =
    transport::receive
