/*
 * Tests the protocol layer against TestServers: latency through each transport with and without
 * TLS and through two-hop chains, certificate trust through TlsClient's fingerprint set, failure
 * for a dead port or an unknown user, WebSocket refusal and close against a one-shot socket
 * server, and two small decoders. latency runs LatencyTester.test while blocking and returns its
 * LatencyResult. TlsClient's fingerprint set is shared across the process, so each test that
 * depends on it sets it first.
 */
package com.pridator.anywhere

import com.pridator.anywhere.TestServers.proxy
import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.network.LatencyResult
import com.pridator.anywhere.data.network.LatencyTester
import com.pridator.anywhere.vpn.protocol.naive.http2.HpackHuffman
import com.pridator.anywhere.vpn.protocol.tls.TlsClient
import com.pridator.anywhere.vpn.protocol.vless.VlessCommand
import com.pridator.anywhere.vpn.protocol.websocket.WebSocketConnection
import com.pridator.anywhere.vpn.protocol.websocket.WebSocketError
import com.pridator.anywhere.vpn.protocol.websocket.socketReceiver
import com.pridator.anywhere.vpn.protocol.websocket.socketSender
import com.pridator.anywhere.vpn.util.NioSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val servers = TestServers

    private fun latency(cfg: ProxyConfiguration) = runBlocking { LatencyTester.test(cfg) }

    @Test
    fun everyTransportReachesTheTarget() {
        // The test servers' certificate passes only through its fingerprint, as the next test
        // shows by getting Insecure without it.
        TlsClient.setTrustedFingerprints(listOf(servers.fingerprint))
        val proxies = listOf(
            proxy("tcp", servers.tcpPort), proxy("tcp+tls", servers.tcpTlsPort, tls = true),
            proxy("ws", servers.wsPort, "ws"), proxy("ws+tls", servers.wsTlsPort, "ws", tls = true),
            proxy("xhttp", servers.xhttp.port, "xhttp", path = "/xh"), proxy("xhttp+tls", servers.xhttpTls.port, "xhttp", tls = true, path = "/xh"),
        )
        for (cfg in proxies) assertTrue(cfg.name, latency(cfg) is LatencyResult.Success)
        // Two hops: WebSocket over TLS, then XHTTP over TLS through it; and plain TCP through XHTTP.
        val chained = proxies[5].copy(chain = listOf(proxies[3]))
        assertTrue(latency(chained) is LatencyResult.Success)
        assertTrue(latency(proxies[0].copy(chain = listOf(proxies[4], proxies[2]))) is LatencyResult.Success)
    }

    @Test
    fun untrustedCertificateIsInsecureUntilTrustedOrAllowed() {
        val cfg = proxy("ws+tls", servers.wsTlsPort, "ws", tls = true)
        // Clearing the set first keeps fingerprints from the other test from changing the outcome.
        TlsClient.setTrustedFingerprints(emptyList())
        assertEquals(LatencyResult.Insecure, latency(cfg))
        assertTrue(latency(cfg.copy(allowInsecure = true)) is LatencyResult.Success)
        // Uppercase with colons still matches after normalisation.
        TlsClient.setTrustedFingerprints(listOf(servers.fingerprint.uppercase().chunked(2).joinToString(":")))
        assertTrue(latency(cfg) is LatencyResult.Success)
    }

    @Test
    fun unreachableServerOrWrongUserFails() {
        assertEquals(LatencyResult.Failed, latency(proxy("dead", TestServers.freePort())))
        // A random UUID is a user the server does not know, so the check must fail rather than
        // reach the target.
        assertEquals(LatencyResult.Failed, latency(proxy("xhttp", servers.xhttp.port, "xhttp", path = "/xh").copy(uuid = java.util.UUID.randomUUID())))
    }

    /** A one-connection server that reads the request head and answers with [reply]. */
    private fun webSocketTo(reply: ByteArray): WebSocketConnection = runBlocking {
        // Backlog of one on loopback; the thread serves a single connection, then closes the
        // server.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use {
                val input = it.getInputStream()
                // Reads one byte at a time and stops at a newline with nothing more waiting,
                // meaning the request head has arrived.
                while (!String(input.readNBytes(1)).endsWith("\n") || input.available() > 0) Unit
                it.getOutputStream().write(reply)
                // The pause keeps the socket open so that the client can read the reply before the
                // close.
                Thread.sleep(200)
            }
            server.close()
        }
        val socket = NioSocket.connect("localhost", server.localPort)
        // upgrade runs inside runBlocking, so a refused upgrade throws out of webSocketTo to the
        // caller.
        WebSocketConnection(socketSender(socket), socketReceiver(socket), socket::close).also { it.upgrade("localhost", "/") }
    }

    @Test
    fun webSocketRefusalAndClose() {
        val refused = runCatching { webSocketTo("HTTP/1.1 403 Forbidden\r\n\r\n".toByteArray()) }.exceptionOrNull()
        assertTrue(refused.toString(), refused is WebSocketError.UpgradeFailed)
        // After the 101 head the reply carries frame bytes that receive must turn into
        // ConnectionClosed with the code and reason checked below.
        val closing = webSocketTo("HTTP/1.1 101 Switching Protocols\r\n\r\n".toByteArray() + byteArrayOf(0x88.toByte(), 4, 0x03, 0xE8.toByte(), 'b'.code.toByte(), 'y'.code.toByte()))
        val closed = runCatching { runBlocking { closing.receive() } }.exceptionOrNull() as WebSocketError.ConnectionClosed
        assertEquals(1000 to "by", closed.code to closed.reason)
        closing.close()
    }

    @Test
    fun commandBytesAndHuffman() {
        // Known command bytes map to their command, and an unknown one such as 9 gives null.
        assertEquals(VlessCommand.TCP, VlessCommand.fromByte(1))
        assertNull(VlessCommand.fromByte(9))
        // RFC 7541 C.4.1: "www.example.com".
        val encoded = "f1e3c2e5f23a6ba0ab90f4ff".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertArrayEquals("www.example.com".toByteArray(), HpackHuffman.decode(encoded))
        // '0' (00000), then EOS (thirty 1 bits): decoding stops at EOS.
        assertArrayEquals("0".toByteArray(), HpackHuffman.decode(byteArrayOf(0x07, -1, -1, -1, -1)))
    }
}
