/*
 * Turns a TLS record connection's send into a suspending sender.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection

internal fun tlsSender(connection: TlsRecordConnection): suspend (ByteArray) -> Unit = connection::send
