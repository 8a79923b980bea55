package com.pridator.anywhere.data.model

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores a [UUID] as its text form. */
object UUIDSerializer : KSerializer<UUID> {
    /**
     * A string primitive, so a UUID appears in JSON as a plain quoted string.
     */
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    /**
     * UUID.fromString throws on malformed text, and that fails the whole decode.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}

enum class OutboundProtocol(val displayName: String) { VLESS("VLESS") }

/**
 * One VLESS proxy. [chain] holds the hops in front of it, first hop first: a chain is its last
 * proxy reached through the ones before it.
 */
@Serializable
data class ProxyConfiguration(
    @Serializable(with = UUIDSerializer::class) val id: UUID = UUID.randomUUID(),
    val name: String,
    val serverAddress: String,
    val serverPort: Int,
    @Serializable(with = UUIDSerializer::class) val uuid: UUID,
    val outboundProtocol: OutboundProtocol = OutboundProtocol.VLESS,
    val transport: String = "tcp",
    val security: String = "none",
    val sni: String? = null,
    val path: String? = null,
    val host: String? = null,
    val flow: String? = null,
    val allowInsecure: Boolean = false,
    @Serializable(with = UUIDSerializer::class) val subscriptionId: UUID? = null,
    val chain: List<ProxyConfiguration> = emptyList(),
) {
    /**
     * copy keeps the id, so a renamed proxy remains the same entry.
     */
    fun withName(name: String) = copy(name = name)

    /**
     * Computed on each access. sni falls back to the server address, so security=tls with no sni
     * on host example.org gives serverName example.org. Any security value other than exactly
     * "tls" yields null.
     */
    val tls: TlsConfiguration?
        get() = if (security == "tls") TlsConfiguration(sni ?: serverAddress, allowInsecure) else null

    companion object {
        /**
         * runCatching turns any exception from fromUrl, such as a URISyntaxException or a failed
         * require, into null.
         */
        fun parseUrl(url: String): ProxyConfiguration? = runCatching { fromUrl(url) }.getOrNull()

        /** Reads `vless://uuid@host:port?type=&security=&sni=&path=&host=&flow=#name`; throws on anything else. */
        fun fromUrl(url: String): ProxyConfiguration {
            // Trimming keeps surrounding whitespace from breaking the parse, and the same trimmed
            // text seeds the id below.
            val uri = URI(url.trim())
            // uri.scheme is null for a link without a scheme. A null receiver compares unequal, so
            // require fails with "Not a VLESS link".
            require(uri.scheme.equals("vless", ignoreCase = true)) { "Not a VLESS link" }
            // URI.host keeps the brackets of an IPv6 literal, so [::1] becomes ::1. host is null
            // when the authority cannot be parsed as a server address.
            val host = requireNotNull(uri.host) { "No host" }.removePrefix("[").removeSuffix("]")
            // URI.port is -1 when the link gives no port, which fails this range check.
            require(uri.port in 1..65535) { "No port" }
            // Empty pieces from a leading, trailing or doubled & are dropped. If a key repeats,
            // associate keeps its last value.
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                // Appending "" guarantees a second element, so a bare key such as allowInsecure
                // maps to "" instead of failing the destructuring. limit = 2 keeps any later =
                // inside the value.
                val (k, v) = (it.split('=', limit = 2) + "")
                // URLDecoder turns + into a space. It throws on a malformed % escape, which
                // rejects the whole link.
                k to URLDecoder.decode(v, "UTF-8")
            }
            // An empty value counts as absent here, as it does for type, sni, path, host and flow
            // below.
            val security = query["security"]?.takeIf { it.isNotEmpty() } ?: "none"
            return ProxyConfiguration(
                // The same link always gets the same id, so a refresh keeps selections and chains.
                id = UUID.nameUUIDFromBytes(url.trim().toByteArray()),
                name = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") } ?: "$host:${uri.port}",
                serverAddress = host,
                serverPort = uri.port,
                uuid = UUID.fromString(uri.rawUserInfo),
                transport = query["type"]?.takeIf { it.isNotEmpty() } ?: "tcp",
                security = security,
                sni = query["sni"]?.takeIf { it.isNotEmpty() },
                path = query["path"]?.takeIf { it.isNotEmpty() },
                host = query["host"]?.takeIf { it.isNotEmpty() },
                flow = query["flow"]?.takeIf { it.isNotEmpty() },
                allowInsecure = query["allowInsecure"] == "1" || query["allowInsecure"] == "true",
            )
        }
    }
}
