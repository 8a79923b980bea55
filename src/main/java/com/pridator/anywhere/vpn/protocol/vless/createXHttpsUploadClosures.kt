package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.data.model.TlsConfiguration
import com.pridator.anywhere.vpn.protocol.TunneledTransport
import com.pridator.anywhere.vpn.protocol.tls.TlsClient
import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection
import com.pridator.anywhere.vpn.protocol.xhttp.TransportClosures

// MARK: - TLS client builder

/**
 * Create TLS-backed upload closures. Each call creates a new TLS
 * connection, dialed through a fresh upload tunnel when one is
 * configured and directly to the server otherwise.
 */
internal suspend fun createXHttpsUploadClosures(
    tlsConfig: TlsConfiguration,
    client: VlessClient,
): TransportClosures {
    // A fresh TlsClient per call keeps each upload connection's TLS state separate.
    val uploadTlsClient = TlsClient(tlsConfig)
    // Pick the appropriate upload TLS dial path based on whether a
    // tunnel is configured: `TlsClient.connect(Transport)` for tunneled,
    // `TlsClient.connect(host, port)` for direct.
    val uploadTlsConn: TlsRecordConnection
    if (client.tunnel != null) {
        // A new upload tunnel is built on every call, so it is not shared between uploads.
        uploadTlsConn = uploadTlsClient.connect(TunneledTransport(client.buildUploadTunnel()))
    } else {
        // The mask keeps the port within 0..65535, so a value of -1 becomes 65535.
        uploadTlsConn = uploadTlsClient.connect(
            client.configuration.serverAddress,
            client.configuration.serverPort and 0xFFFF,
        )
    }

    // Calling close cancels the TLS connection, so the caller owns its teardown.
    return TransportClosures(
        send = { data -> uploadTlsConn.send(data) },
        sendAsync = { data -> uploadTlsConn.sendAsync(data) },
        receive = { uploadTlsConn.receive() },
        close = { uploadTlsConn.cancel() },
    )
}
