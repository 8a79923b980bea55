/*
 * Fetches subscription keys, whitelist keys and notifications from a JSON backend and turns the
 * keys into proxy configurations. Each public fetch calls requestJsonWithFallback, which tries
 * requestJson against each base URL in turn. requestJson makes an authorized GET, checks the
 * status and decodes the body with the shared lenient json instance. fetchByToken then validates
 * the decoded Response, parses each key's access value and renames it through buildDisplayName. It
 * also builds a Subscription whose expiry falls back to the latest key expiry. No state is kept
 * between calls, and baseUrls is recomputed on every read.
 */
package com.pridator.anywhere.data.network

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.model.Subscription
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Client for the VPNAI backend: fetches keys, whitelist keys and
 * notifications, trying each host in [baseUrls] in order.
 */
object VpnAiApi {
    /** Configurations extracted from a VPNAI response, paired with their subscription metadata. */
    data class ImportResult(
        val token: String,
        val username: String?,
        val subscriptionStatus: String?,
        val subscription: Subscription,
        val configurations: List<ProxyConfiguration>,
    )

    /**
     * Top-level body of the per-token endpoint; every field except ok has a default, so a body
     * that omits them still decodes.
     */
    @Serializable
    internal data class Response(
        val ok: Boolean,
        val token: String? = null,
        val username: String? = null,
        @SerialName("keys_count") val keysCount: Int = 0,
        val subscription: SubscriptionInfo? = null,
        val keys: List<KeyInfo> = emptyList(),
    )

    /**
     * Of these fields, fetchByToken reads only status and expiresAt.
     */
    @Serializable
    internal data class SubscriptionInfo(
        val status: String? = null,
        @SerialName("days_remaining") val daysRemaining: Int? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
        @SerialName("active_keys") val activeKeys: Int? = null,
        @SerialName("total_keys") val totalKeys: Int? = null,
    )

    /**
     * accessValue is the proxy URL that gets parsed, tariff and daysRemaining feed
     * buildDisplayName, and expiresAt feeds the fallback expiry.
     */
    @Serializable
    internal data class KeyInfo(
        @SerialName("order_id") val orderId: String? = null,
        @SerialName("tool_type") val toolType: String? = null,
        val tariff: String? = null,
        @SerialName("duration_months") val durationMonths: Int? = null,
        @SerialName("access_value") val accessValue: String? = null,
        @SerialName("setup_hint") val setupHint: String? = null,
        @SerialName("subscription_status") val subscriptionStatus: String? = null,
        @SerialName("days_remaining") val daysRemaining: Int? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
        @SerialName("delivered_at") val deliveredAt: String? = null,
        @SerialName("paid_at") val paidAt: String? = null,
    )

    /**
     * Here the keys are raw URL strings rather than objects, and they are parsed directly.
     */
    @Serializable
    internal data class WhitelistResponse(
        val ok: Boolean,
        @SerialName("keys_count") val keysCount: Int = 0,
        @SerialName("last_updated") val lastUpdated: String? = null,
        val source: String? = null,
        val keys: List<String> = emptyList(),
    )

    /**
     * id, title and body have no defaults, so a notification missing any of them makes the whole
     * response fail to decode, which surfaces as an IOException.
     */
    @Serializable
    data class NotificationItem(
        val id: Long,
        val title: String,
        val body: String,
        val type: String? = null,
        @SerialName("created_at") val createdAt: String? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
    )

    /**
     * Only ok and notifications are read by fetchNotifications.
     */
    @Serializable
    internal data class NotifyResponse(
        val ok: Boolean,
        val count: Int = 0,
        val notifications: List<NotificationItem> = emptyList(),
    )

    /** The system property `anywhere.apiBaseUrls` (comma-separated), when set, replaces the three hosts. */
    internal val baseUrls: List<String> get() = System.getProperty("anywhere.apiBaseUrls")?.split(',') ?: listOf(
        "https://mirror-one.example",
        "https://mirror-two.example",
        "https://mirror-three.example",
    )

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding; any other decode
     * failure is turned into an IOException by requestJson.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetches the VPN keys for [token] and converts them into
     * [ProxyConfiguration]s together with a [Subscription] entry.
     */
    suspend fun fetchByToken(token: String): ImportResult = withContext(Dispatchers.IO) {
        // The token is sent twice, once embedded in the path and once as the bearer header.
        val body = requestJsonWithFallback<Response>("/api/app/$token", token)

        if (!body.ok) {
            throw IOException("VPNAI returned an error response.")
        }

        // A missing subscription block is fatal even when keys are present.
        val subscription = body.subscription
            ?: throw IOException("VPNAI response did not include subscription data.")

        val keys = body.keys
        if (keys.isEmpty()) {
            throw IOException("VPNAI did not return any available VPN keys.")
        }

        // Keys without an access value, or whose URL parseUrl rejects, are dropped silently. For
        // example, with three keys where one lacks accessValue, two configurations remain.
        val configurations = keys.mapNotNull { key ->
            val raw = key.accessValue ?: return@mapNotNull null
            val parsed = ProxyConfiguration.parseUrl(raw) ?: return@mapNotNull null
            parsed.withName(buildDisplayName(parsed.name, key))
        }

        // This error fires only when every key was dropped above.
        if (configurations.isEmpty()) {
            throw IOException("VPNAI returned no supported VLESS keys.")
        }

        // Takes the latest expiry among keys whose timestamp parses and skips the rest, giving
        // null if none parse; it is used only when the subscription block has no expiresAt.
        val expiresAt = keys
            .mapNotNull { it.expiresAt?.let(DateUtils::parseIsoTimestamp) }
            .maxOrNull()

        // A token echoed by the server wins over the one passed in. The subscription id is random
        // on each call, so importing twice yields two distinct ids.
        ImportResult(
            token = body.token ?: token,
            username = body.username,
            subscriptionStatus = subscription.status,
            subscription = Subscription(
                id = UUID.randomUUID().toString(),
                name = buildSubscriptionName(body),
                token = body.token ?: token,
                username = body.username,
                subscriptionStatus = subscription.status,
                expiresAt = subscription.expiresAt ?: expiresAt?.toString(),
                trafficUsed = null,
                trafficTotal = null,
                lastUpdate = Instant.now(),
            ),
            configurations = configurations,
        )
    }

    /**
     * Fetches the whitelist-bypass keys for [token] and returns them as
     * [ProxyConfiguration] instances, or an empty list when there are none.
     */
    suspend fun fetchWhitelistKeys(token: String): List<ProxyConfiguration> =
        withContext(Dispatchers.IO) {
            val body = requestJsonWithFallback<WhitelistResponse>("/api/cbs/db", token)
            if (!body.ok) throw IOException("Whitelist service returned an error.")
            // An empty key list is a normal result, not an error.
            if (body.keys.isEmpty()) return@withContext emptyList()

            // Tag each key with the whitelist subscription id.
            val whitelistUuid = Subscription.whitelistSubscriptionId
            // URLs that fail to parse are skipped; the rest are tagged with the shared whitelist
            // subscription id so they group together.
            body.keys.mapNotNull { urlString ->
                val parsed = ProxyConfiguration.parseUrl(urlString) ?: return@mapNotNull null
                parsed.withName("VPNAI Whitelist ${parsed.name}").copy(subscriptionId = whitelistUuid)
            }
        }

    /**
     * Fetches app notifications from VPNAI for [token].
     */
    suspend fun fetchNotifications(token: String): List<NotificationItem> =
        withContext(Dispatchers.IO) {
            // The list is returned as decoded, with no filtering on expiresAt.
            val body = requestJsonWithFallback<NotifyResponse>("/api/app/notify", token)
            if (!body.ok) throw IOException("Notify endpoint returned an error.")
            body.notifications
        }

    /**
     * GETs `{host}{path}` for each host in [baseUrls] in order and returns
     * the first successful JSON decode. If every host fails, the last error
     * is rethrown.
     */
    private suspend inline fun <reified T> requestJsonWithFallback(
        path: String,
        token: String,
    ): T = withContext(Dispatchers.IO) {
        // Holds the failure from the most recent host, so the error rethrown at the end comes from
        // the last host tried.
        var lastError: Throwable? = null
        for (base in baseUrls) {
            try {
                // The first host that returns decoded data ends the loop; HTTP, transport and
                // decode errors all move on to the next host.
                return@withContext requestJson<T>("$base$path", token)
            } catch (cause: CancellationException) {
                // Cancellation must escape immediately; otherwise the loop would swallow it and
                // keep trying the remaining hosts.
                throw cause
            } catch (cause: Throwable) {
                lastError = cause
            }
        }
        // The generic exception is reached only when baseUrls is empty.
        throw lastError ?: IOException("VPNAI requests failed.")
    }

    /**
     * GETs [url] with the `Authorization: Bearer …` header and decodes the JSON body as [T].
     * Failures are reported as [IOException]; cancellation is rethrown as is.
     */
    private suspend inline fun <reified T> requestJson(url: String, token: String): T =
        withContext(Dispatchers.IO) {
            // Any transport failure is wrapped as an IOException so callers see one exception
            // type.
            val response = try {
                NetworkClient.shared.get(
                    url = url,
                    headers = mapOf("Authorization" to "Bearer $token"),
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                throw IOException(cause)
            }

            // Any status outside 200–299, including redirects, counts as a failure for this host.
            if (response.statusCode !in 200..299) {
                throw IOException("VPNAI returned HTTP ${response.statusCode}.")
            }

            try {
                // The bytes are read as UTF-8, and the function is inline so the reified T can
                // select the serializer.
                json.decodeFromString<T>(response.data.decodeToString())
            } catch (_: Throwable) {
                // The original decode error is discarded, so a missing required field and
                // malformed JSON produce the same message.
                throw IOException("Could not decode VPNAI response.")
            }
        }

    private fun buildSubscriptionName(response: Response): String {
        // A blank username is treated the same as an absent one.
        val username = response.username?.takeIf { it.isNotBlank() }
        if (username != null) return "VPNAI · $username"
        return "VPNAI Keys"
    }

    /**
     * Precedence runs from tariff with days, to tariff alone, to the parsed name, to a fixed
     * label. For example, tariff "Pro" with 30 days gives "Pro · 30 d"; a blank tariff with the
     * name "node" gives "node"; both blank give "VPNAI Key".
     */
    private fun buildDisplayName(original: String, key: KeyInfo): String {
        val tariff = key.tariff?.takeIf { it.isNotBlank() }
        val daysRemaining = key.daysRemaining
        if (tariff != null && daysRemaining != null) return "$tariff · $daysRemaining d"
        if (tariff != null) return tariff
        if (original.isNotBlank()) return original
        return "VPNAI Key"
    }
}
