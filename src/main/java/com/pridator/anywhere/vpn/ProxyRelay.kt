/*
 * Runs a loopback HTTP proxy. start launches an accept loop on the IO dispatcher, and each
 * accepted socket gets its own coroutine in serve. serve parses the request head, opens a
 * connection to the requested host through VlessClient with the current configuration, and copies
 * bytes both ways until either side ends. A single-thread scheduler backs the idle timers, which
 * close both ends when traffic stops. stop cancels every coroutine, closes the listening socket
 * and shuts the scheduler down; each call to start adds another accept loop on the same socket.
 */
package com.pridator.anywhere.vpn

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.vpn.protocol.Transport
import com.pridator.anywhere.vpn.protocol.vless.VlessClient
import com.pridator.anywhere.vpn.util.NioSocket
import com.pridator.anywhere.vpn.util.StreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * An HTTP proxy on localhost that opens each connection (CONNECT, or a plain request with an
 * absolute URL) through [configuration] and relays it both ways. A connection with no traffic for
 * [idleTimeoutMs] is closed.
 */
class ProxyRelay(@Volatile var configuration: ProxyConfiguration, private val idleTimeoutMs: Long = 300_000) {
    /**
     * Port 0 lets the system pick a free port, which is read back into port below; binding to
     * loopback keeps the proxy off other interfaces.
     */
    private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    /**
     * SupervisorJob keeps one failed connection from cancelling the accept loop or the other
     * connections.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val timers = Executors.newSingleThreadScheduledExecutor()
    val port: Int = (server.localAddress as InetSocketAddress).port

    fun start() {
        scope.launch {
            while (isActive) {
                // runInterruptible lets stop interrupt the blocking accept, and any failure,
                // including the closed socket after stop, ends the loop through break.
                val client = runCatching { runInterruptible { server.accept() } }.getOrNull() ?: break
                launch { serve(NioSocket(client)) }
            }
        }
    }

    fun stop() {
        scope.cancel()
        server.close()
        timers.shutdownNow()
    }

    private suspend fun serve(client: NioSocket) {
        var upstream: Transport? = null
        // The callback closes both ends, which makes the pending receive in either relay loop
        // throw and so ends serve; upstream is read when the callback runs, so it closes whatever
        // was connected by then.
        val timer = ActivityTimer(timers, idleTimeoutMs) {
            client.close()
            upstream?.close()
        }
        try {
            val reader = StreamReader(client::receive)
            val head = reader.readHead()
            val lines = head.split("\r\n")
            // Fewer than three space-separated parts throw here, and the catch drops the
            // connection; "CONNECT example.com:443 HTTP/1.1" gives method CONNECT and target
            // example.com:443.
            val (method, target, version) = lines[0].split(' ')
            val tunnel = method == "CONNECT"
            // A CONNECT target has no scheme, so the leading // makes URI read it as an authority:
            // //example.com:443 gives host example.com and port 443; with no port, 443 or 80 is
            // used below.
            val uri = URI(if (tunnel) "//$target" else target)
            upstream = VlessClient(configuration).connect(uri.host, if (uri.port > 0) uri.port else if (tunnel) 443 else 80)
            if (tunnel) {
                client.send("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            } else {
                val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                // Body bytes read past the head stay buffered in reader and go upstream in the
                // relay loop below.
                upstream.send((listOf("$method $path $version") + lines.drop(1)).joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
            }
            val connection = upstream
            // coroutineScope waits for both directions; when one loop throws, the other is
            // cancelled and the error reaches the catch below.
            coroutineScope {
                launch {
                    while (true) reader.read().also { timer.update() }.let { connection.send(it) }
                }
                while (true) connection.receive().also { timer.update() }.let { client.send(it) }
            }
        } catch (_: Exception) {
            // The end of either side ends the relay.
        } finally {
            timer.cancel()
            client.close()
            upstream?.close()
        }
    }
}
