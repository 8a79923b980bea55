/*
 * Opens TLS sessions through the JDK's SSLEngine, over a new TCP socket or over an existing
 * Transport such as an earlier hop, and returns a TlsRecordConnection whose handshake is complete.
 * Each connect builds a fresh SSLContext whose only trust manager asks the platform's default
 * trust manager first. When that rejects the chain, it still accepts it if the configuration
 * allows insecure servers or the leaf's SHA-256 fingerprint is in the set held by the companion
 * object. That set is shared by the whole process, so setTrustedFingerprints affects every later
 * handshake on any client.
 */
package com.pridator.anywhere.vpn.protocol.tls

import com.pridator.anywhere.data.model.TlsConfiguration
import com.pridator.anywhere.vpn.protocol.Transport
import com.pridator.anywhere.vpn.util.NioSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

/** Thrown during the handshake when the server's certificate is neither trusted nor allowed. */
class UntrustedCertificateException(cause: Throwable) : CertificateException("Untrusted server certificate", cause)

/**
 * TLS client over the JDK's SSLEngine. A server is trusted when the system trusts its chain for the
 * configured server name, when its leaf certificate's SHA-256 fingerprint has been trusted through
 * [setTrustedFingerprints], or when the configuration allows insecure servers.
 */
class TlsClient(private val configuration: TlsConfiguration) {
    suspend fun connect(host: String, port: Int): TlsRecordConnection = connect(NioSocket.connect(host, port))

    suspend fun connect(transport: Transport): TlsRecordConnection {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(FingerprintTrustManager(configuration.allowInsecure)), null)
        val name = configuration.serverName
        // The configured server name is given as the peer host, which HTTPS endpoint
        // identification below checks the certificate against.
        val engine = context.createSSLEngine(name, 443)
        engine.useClientMode = true
        engine.sslParameters = engine.sslParameters.apply {
            endpointIdentificationAlgorithm = "HTTPS"
            if (!name.first().isDigit() && ':' !in name) serverNames = listOf(SNIHostName(name))
        }
        val connection = TlsRecordConnection(engine, transport)
        try {
            // On a failed handshake the engine and the transport are both closed before the error
            // is rethrown, so no socket stays open.
            connection.handshake()
        } catch (e: Exception) {
            connection.cancel()
            throw e
        }
        return connection
    }

    private class FingerprintTrustManager(private val allowInsecure: Boolean) : X509ExtendedTrustManager() {
        /**
         * The platform's default trust manager, initialised from the system key store by passing a
         * null KeyStore.
         */
        private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
            check(chain) { system.checkServerTrusted(chain, authType, engine) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
            check(chain) { system.checkServerTrusted(chain, authType, socket) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
            check(chain) { system.checkServerTrusted(chain, authType) }

        private fun check(chain: Array<X509Certificate>, systemCheck: () -> Unit) {
            try {
                systemCheck()
            } catch (e: CertificateException) {
                // Only a rejection by the system check is reconsidered here; chain[0] is the
                // server's leaf certificate, and with allowInsecure set every chain the system
                // rejects is let through.
                if (allowInsecure || fingerprint(chain[0]) in trustedFingerprints) return
                // The distinct type lets callers tell an untrusted certificate apart from other
                // handshake failures.
                throw UntrustedCertificateException(e)
            }
        }

        /**
         * This manager serves only the client side, so every client certificate check is refused.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
            throw CertificateException("Client certificates are not checked")

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
            throw CertificateException("Client certificates are not checked")

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("Client certificates are not checked")

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }

    companion object {
        @Volatile
        private var trustedFingerprints: Set<String> = emptySet()

        /** Fingerprints as hex digits, with or without colons, in any case. */
        fun setTrustedFingerprints(fingerprints: List<String>) {
            trustedFingerprints = fingerprints.map(::normalizeFingerprint).toSet()
        }

        /**
         * Example: "AB:CD " becomes "abcd", which matches the lowercase hex that fingerprint
         * produces.
         */
        fun normalizeFingerprint(text: String) = text.replace(":", "").trim().lowercase()

        /**
         * Hex of the SHA-256 digest over the certificate's DER encoding: two lowercase digits per
         * byte, 64 in all.
         */
        fun fingerprint(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }
    }
}
