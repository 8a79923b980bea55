package com.pridator.anywhere.data.network

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.vpn.protocol.tls.UntrustedCertificateException
import com.pridator.anywhere.vpn.protocol.vless.VlessClient
import com.pridator.anywhere.vpn.util.StreamReader
import com.pridator.anywhere.vpn.util.httpStatus
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Measures a proxy by the time an HTTP request to the probe URL takes through it. */
object LatencyTester {
    /** The system property `anywhere.probeUrl` points the probe elsewhere. */
    private val probeUrl: URI
        get() = URI(System.getProperty("anywhere.probeUrl") ?: "http://cp.cloudflare.com/generate_204")

    /** Runs on the IO dispatcher, so its connection and its timeout never wait for the caller's thread. */
    suspend fun test(cfg: ProxyConfiguration): LatencyResult = withContext(Dispatchers.IO) {
        try {
            val url = probeUrl
            val start = System.nanoTime()
            withTimeout(10_000) {
                val connection = VlessClient(cfg).connect(url.host, if (url.port > 0) url.port else 80)
                try {
                    connection.send("GET ${url.rawPath.ifEmpty { "/" }} HTTP/1.1\r\nHost: ${url.host}\r\nConnection: close\r\n\r\n".toByteArray())
                    check(httpStatus(StreamReader(connection::receive).readHead()) > 0) { "Not an HTTP answer" }
                } finally {
                    connection.close()
                }
            }
            LatencyResult.Success(((System.nanoTime() - start) / 1_000_000).toInt())
        } catch (e: Exception) {
            if (generateSequence<Throwable>(e) { it.cause }.any { it is UntrustedCertificateException }) LatencyResult.Insecure
            else LatencyResult.Failed
        }
    }

    /** [LatencyResult.Testing] for every configuration first, then each result as it comes. */
    fun testAll(configs: List<ProxyConfiguration>): Flow<Pair<UUID, LatencyResult>> = channelFlow {
        configs.forEach { send(it.id to LatencyResult.Testing) }
        configs.forEach { cfg -> launch { send(cfg.id to test(cfg)) } }
    }
}
