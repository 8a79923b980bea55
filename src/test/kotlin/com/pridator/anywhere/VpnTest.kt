/*
 * Runs two Robolectric tests. One sends a ProxyRelay's traffic through v2ray's plain WebSocket
 * inbound, first as a proxied GET and then as a CONNECT tunnel, and checks that the relay closes
 * the idle tunnel. The other checks that ActivityTimer fires once, only after a quiet period, and
 * fires right away for a zero timeout.
 */
package com.pridator.anywhere

import com.pridator.anywhere.TestServers.proxy
import com.pridator.anywhere.vpn.ActivityTimer
import com.pridator.anywhere.vpn.ProxyRelay
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Touching TestServers runs its initializer, which starts v2ray and the target before the
     * first request.
     */
    private val servers = TestServers

    @Test
    fun relayCarriesPlainAndConnectRequestsAndClosesWhenIdle() {
        val relay = ProxyRelay(proxy("ws", servers.wsPort, "ws"), idleTimeoutMs = 300).apply { start() }
        val viaRelay = Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", relay.port))
        assertEquals("hello", URL(servers.probeUrl).openConnection(viaRelay).getInputStream().use { String(it.readBytes()) })
        Socket("localhost", relay.port).use { socket ->
            val port = URL(servers.probeUrl).port
            socket.getOutputStream().write("CONNECT localhost:$port HTTP/1.1\r\n\r\n".toByteArray())
            // 39 is the byte length of the expected status line plus the empty line that ends the
            // headers.
            val answer = String(socket.getInputStream().readNBytes(39))
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", answer)
            socket.soTimeout = 5000
            // Idle for more than two timeout periods: the relay closes the tunnel.
            Thread.sleep(800)
            // A read of -1 means the relay closed the tunnel; if the relay did not close it, the
            // read would throw after the 5 s soTimeout.
            assertEquals(-1, socket.getInputStream().read())
        }
        relay.stop()
    }

    @Test
    fun activityTimerFiresOnceAfterSilenceOnly() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val fired = AtomicInteger()
        val busy = ActivityTimer(executor, 100) { fired.incrementAndGet() }
        // An update every 50 ms for about 300 ms keeps the 100 ms timeout from expiring.
        repeat(6) { busy.update(); Thread.sleep(50) }
        assertEquals(0, fired.get())
        Thread.sleep(400)
        assertEquals(1, fired.get())
        // The assertion right after expects a zero timeout to fire during the call itself.
        ActivityTimer(executor, 10_000) { fired.incrementAndGet() }.setTimeout(0)
        assertEquals(2, fired.get())
        // busy has already fired; re-arming it with 50 ms and no update is expected not to fire
        // again.
        busy.setTimeout(50)
        Thread.sleep(200)
        assertEquals(2, fired.get())
        executor.shutdownNow()
    }
}
