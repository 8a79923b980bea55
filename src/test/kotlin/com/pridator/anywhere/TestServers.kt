package com.pridator.anywhere

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.stubs.XHttpVlessServer
import com.pridator.anywhere.vpn.protocol.tls.TlsClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The servers the tests reach: v2ray (VLESS over TCP and WebSocket, with and without TLS), the XHTTP stand-in, and a probe target. */
object TestServers {
    val userId: UUID = UUID.randomUUID()
    private val dir = File("target/test-servers").apply { mkdirs() }
    private val certFile = File(dir, "cert.pem")
    private val keyFile = File(dir, "key.pem")

    /**
     * Binds port 0 so the OS picks a port, closes the socket at once and returns the number for a
     * server to bind later.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Drops the BEGIN/END lines and MIME-Base64-decodes the rest; the result goes to
     * PKCS8EncodedKeySpec, so key.pem must hold a PKCS#8 key.
     */
    private fun pem(file: File) = Base64.getMimeDecoder().decode(file.readText().lines().filter { !it.startsWith("-----") }.joinToString(""))

    /**
     * waitFor blocks until openssl has written both PEM files, which the property initializers
     * below read.
     */
    init {
        ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", keyFile.path, "-out", certFile.path,
            "-days", "2", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost").inheritIO().start().waitFor()
    }

    private val certificate = CertificateFactory.getInstance("X.509").generateCertificate(certFile.inputStream()) as X509Certificate
    /** The SHA-256 fingerprint of the servers' self-signed certificate. */
    val fingerprint: String = TlsClient.fingerprint(certificate)
    val serverTls: SSLContext = SSLContext.getInstance("TLS").apply {
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pem(keyFile)))
        // An in-memory PKCS12 store with an empty password holds the key and certificate only to
        // feed the KeyManagerFactory.
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", key, CharArray(0), arrayOf(certificate)) }
        // Only key managers are given, with no trust managers or random source, since the context
        // is used only on the server side.
        init(KeyManagerFactory.getInstance("SunX509").apply { init(store, CharArray(0)) }.keyManagers, null, null)
    }

    val targetHits = AtomicInteger()
    val target: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every request, whatever its path, counts one hit and answers 200 with the 5-byte body
        // hello.
        createContext("/") { it.use { ex -> targetHits.incrementAndGet(); ex.sendResponseHeaders(200, 5); ex.responseBody.write("hello".toByteArray()) } }
        start()
    }
    val probeUrl = "http://localhost:${target.address.port}/probe"

    val tcpPort = freePort(); val tcpTlsPort = freePort(); val wsPort = freePort(); val wsTlsPort = freePort()
    val xhttp = XHttpVlessServer(userId, "/xh")
    val xhttpTls = XHttpVlessServer(userId, "/xh", serverTls)

    init {
        // Code that reads the anywhere.probeUrl property probes this local target.
        System.setProperty("anywhere.probeUrl", probeUrl)
        fun inbound(port: Int, network: String, tls: Boolean) = """{"port":$port,"listen":"127.0.0.1","protocol":"vless",
            "settings":{"clients":[{"id":"$userId"}],"decryption":"none"},"streamSettings":{"network":"$network",
            "security":"${if (tls) "tls" else "none"}","tlsSettings":{"certificates":[{"certificateFile":"${certFile.absolutePath}","keyFile":"${keyFile.absolutePath}"}]},
            "wsSettings":{"path":"/ws"}}}"""
        val config = File(dir, "v2ray-${tcpPort}.json")
        // One JSON template serves all four inbounds, which differ only in port, network and
        // security.
        config.writeText("""{"log":{"loglevel":"warning"},"inbounds":[${inbound(tcpPort, "tcp", false)},${inbound(tcpTlsPort, "tcp", true)},
            ${inbound(wsPort, "ws", false)},${inbound(wsTlsPort, "ws", true)}],"outbounds":[{"protocol":"freedom","settings":{"domainStrategy":"UseIPv4"}}]}""")
        // v2ray's output and errors go to v2ray.log in the same folder; the shutdown hook stops
        // the process when the JVM exits.
        val v2ray = ProcessBuilder("v2ray", "-config", config.path).redirectOutput(File(dir, "v2ray.log")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { v2ray.destroy() })
        for (port in listOf(tcpPort, tcpTlsPort, wsPort, wsTlsPort)) {
            // Tries each port up to 100 times and sleeps 50 ms only after a failed connect, so
            // about 5 s at most; check throws if v2ray never listens, which fails the object's
            // initialization.
            check((1..100).any { runCatching { Socket("localhost", port).close() }.isSuccess || run { Thread.sleep(50); false } })
        }
    }

    fun link(name: String, port: Int, type: String = "tcp", tls: Boolean = false, path: String = "/ws") =
        "vless://$userId@localhost:$port?type=$type&security=${if (tls) "tls" else "none"}&sni=localhost&path=$path#$name"

    fun proxy(name: String, port: Int, type: String = "tcp", tls: Boolean = false, path: String = "/ws") =
        ProxyConfiguration.fromUrl(link(name, port, type, tls, path))
}
