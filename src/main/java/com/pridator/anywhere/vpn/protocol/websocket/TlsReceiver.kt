/*
 * Turns a TLS record connection's receive into a suspending receiver.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection

internal fun tlsReceiver(connection: TlsRecordConnection): suspend () -> ByteArray =
    connection::receive
