/*
 * Wraps a TLS connection's receive as a suspend closure.
 */
package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection

internal fun uploadReceiveFromTls(connection: TlsRecordConnection): suspend () -> ByteArray =
    { connection.receive() }
