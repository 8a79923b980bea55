/*
 * Opens VLESS client streams over a chosen transport and optional TLS, either straight to the
 * server or through a chain of earlier hops. connect picks an opener by transport name, wraps the
 * stream in VlessConnection and sends the request header before returning it. Each opener reaches
 * the server by TLS (dialed through the tunnel when there is one), by the tunnel alone, or by a
 * direct socket. If the upgrade, open or header send fails, closeOnFailure closes the stream it
 * ran on.
 */
package com.pridator.anywhere.vpn.protocol.vless

import android.util.Log
import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.model.TlsConfiguration
import com.pridator.anywhere.vpn.protocol.Transport
import com.pridator.anywhere.vpn.protocol.TunneledTransport
import com.pridator.anywhere.vpn.protocol.tls.TlsClient
import com.pridator.anywhere.vpn.protocol.tls.TlsRecordConnection
import com.pridator.anywhere.vpn.protocol.websocket.WebSocketConnection
import com.pridator.anywhere.vpn.protocol.websocket.socketReceiver
import com.pridator.anywhere.vpn.protocol.websocket.socketSender
import com.pridator.anywhere.vpn.protocol.websocket.tlsReceiver
import com.pridator.anywhere.vpn.protocol.websocket.tlsSender
import com.pridator.anywhere.vpn.protocol.websocket.transportReceiver
import com.pridator.anywhere.vpn.protocol.websocket.transportSender
import com.pridator.anywhere.vpn.protocol.xhttp.TransportClosures
import com.pridator.anywhere.vpn.protocol.xhttp.XHttpConnection
import com.pridator.anywhere.vpn.util.NioSocket
import com.pridator.anywhere.vpn.util.StreamReader
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer

private const val TAG = "VlessClient"

/**
 * Opens VLESS connections through [configuration]: its transport (tcp, ws, xhttp) and security
 * (none, tls), directly to the server or, for a chain, through [tunnel], a client for the hops in
 * front of this one.
 */
class VlessClient(val configuration: ProxyConfiguration) {
    /**
     * Built recursively from the chain's last entry. For example, chain [A, B] gives a tunnel for
     * B with chain [A], whose own tunnel is A with an empty chain. A has no tunnel, so it dials
     * its server directly.
     */
    val tunnel: VlessClient? = configuration.chain.lastOrNull()?.let { VlessClient(it.copy(chain = configuration.chain.dropLast(1))) }

    /** A new connection through the hops in front of this one to this proxy's server. */
    suspend fun buildUploadTunnel(): Transport =
        checkNotNull(tunnel) { "No tunnel" }.connect(configuration.serverAddress, configuration.serverPort)

    /** A stream to [host]:[port] through the proxy; the VLESS request goes out at once. */
    suspend fun connect(host: String, port: Int): Transport {
        // The match is case-insensitive, and any other name, such as "tcp", falls back to a raw
        // stream.
        val stream = when (configuration.transport.lowercase()) {
            "ws", "websocket" -> openWebSocket()
            "xhttp", "splithttp" -> openXHttp()
            else -> openStream()
        }
        // The request header goes out before the caller gets the stream; if sending it throws, the
        // stream is closed and the exception rethrown.
        val connection = VlessConnection(stream).closeOnFailure { send(requestHeader(host, port)) }
        Log.d(TAG, "${configuration.name}: connected to $host:$port")
        return connection
    }

    private suspend fun openSocket() = NioSocket.connect(configuration.serverAddress, configuration.serverPort)

    /**
     * With a tunnel, the TLS handshake runs inside the tunneled stream, so TLS terminates at this
     * proxy's server rather than at the hop in front.
     */
    private suspend fun openTls(tls: TlsConfiguration): TlsRecordConnection =
        if (tunnel != null) TlsClient(tls).connect(TunneledTransport(buildUploadTunnel()))
        else TlsClient(tls).connect(configuration.serverAddress, configuration.serverPort)

    private suspend fun openStream(): Transport {
        // TLS takes precedence here; openTls itself decides between tunnel and direct dial.
        configuration.tls?.let { return openTls(it) }
        return if (tunnel != null) TunneledTransport(buildUploadTunnel()) else openSocket()
    }

    private suspend fun openWebSocket(): WebSocketConnection {
        val tls = configuration.tls
        val webSocket = when {
            // The TLS-backed socket is shut with cancel, while the other two routes use close.
            tls != null -> openTls(tls).let { WebSocketConnection(tlsSender(it), tlsReceiver(it), it::cancel) }
            tunnel != null -> TunneledTransport(buildUploadTunnel())
                .let { WebSocketConnection(transportSender(it), transportReceiver(it), it::close) }
            else -> openSocket().let { WebSocketConnection(socketSender(it), socketReceiver(it), it::close) }
        }
        // The upgrade uses the configured host or else the server address, and the configured path
        // or else "/".
        return webSocket.closeOnFailure { upgrade(configuration.host ?: configuration.serverAddress, configuration.path ?: "/") }
    }

    private suspend fun openXHttp(): XHttpConnection {
        val tls = configuration.tls
        // The first two closures are both built from uploadSendFromTls, so the asynchronous send
        // slot also does a plain send.
        val download = if (tls != null) openTls(tls).let {
            TransportClosures(uploadSendFromTls(it), uploadSendFromTls(it), uploadReceiveFromTls(it), it::cancel)
        } else plainClosures()
        return XHttpConnection(
            download,
            { if (tls != null) createXHttpsUploadClosures(tls, this) else plainClosures() },
            configuration.host ?: configuration.serverAddress,
            configuration.path ?: "/",
        ).closeOnFailure { open() }
    }

    /**
     * Same tunnel-or-socket choice as openStream, but packaged as closures for XHttpConnection.
     */
    private suspend fun plainClosures(): TransportClosures =
        if (tunnel != null) TunneledTransport(buildUploadTunnel()).let {
            TransportClosures(uploadSendFromTunnel(it), uploadSendFromTunnel(it), uploadReceiveFromTunnel(it), it::close)
        } else openSocket().let {
            TransportClosures(uploadSendFromSocket(it), uploadSendFromSocket(it), uploadReceiveFromSocket(it), it::close)
        }

    /** Version 0, user id, no addons, the command, port and address of the target. */
    private fun requestHeader(host: String, port: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0)
        // ByteBuffer is big-endian by default, so the UUID's 16 bytes go out most significant
        // first.
        out.write(ByteBuffer.allocate(16).putLong(configuration.uuid.mostSignificantBits).putLong(configuration.uuid.leastSignificantBits).array())
        // Addons length byte: zero, so no addons follow.
        out.write(0)
        out.write(VlessCommand.TCP.value.toInt())
        // Port as two big-endian bytes; for example, 443 becomes 0x01 0xBB.
        out.write(byteArrayOf((port shr 8).toByte(), port.toByte()))
        val literal = host.removePrefix("[").removeSuffix("]")
        // Brackets are stripped first, so "[::1]" is treated as an IPv6 literal. Text made only of
        // digits and dots, or containing a colon, counts as an IP literal.
        val isIpLiteral = literal.all { it.isDigit() || it == '.' } || ':' in literal
        val address = if (isIpLiteral) InetAddress.getByName(literal).address else null
        // Address type: 1 for a 4-byte IPv4 address, 3 for any other resolved address, and 2 for a
        // domain. For example, "example.com" is written as 2, 11, then its 11 bytes.
        when {
            address?.size == 4 -> out.write(1)
            address != null -> out.write(3)
            else -> out.write(byteArrayOf(2, literal.length.toByte()))
        }
        out.write(address ?: literal.toByteArray())
        return out.toByteArray()
    }
}

/** Runs [block] on this stream and gives the stream back; closes it when [block] fails. */
private inline fun <T : Transport> T.closeOnFailure(block: T.() -> Unit): T {
    try {
        block()
    } catch (e: Exception) {
        // The stream is closed before the original exception propagates, so callers never receive
        // a half-set-up stream.
        close()
        throw e
    }
    return this
}

/** A VLESS stream: the response header (version, addons) is dropped from the first bytes received. */
class VlessConnection(private val stream: Transport) : Transport {
    private val reader = StreamReader(stream::receive)
    private var responseRead = false

    override suspend fun send(data: ByteArray) = stream.send(data)

    override suspend fun receive(): ByteArray {
        // Only the first receive consumes the response header. It reads the version and
        // addons-length bytes, then skips that many addon bytes; for example, a header of [0, 0]
        // skips nothing more.
        if (!responseRead) {
            val head = reader.readExact(2)
            reader.readExact(head[1].toInt() and 0xFF)
            responseRead = true
        }
        return reader.read()
    }

    override fun close() = stream.close()
}
