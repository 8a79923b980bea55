package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection

// MARK: - TLS adapters

internal fun uploadSendFromTls(connection: TlsRecordConnection): suspend (ByteArray) -> Unit =
    { data -> connection.send(data) }
