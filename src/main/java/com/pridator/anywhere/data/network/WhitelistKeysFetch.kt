package com.pridator.anywhere.data.network

import com.pridator.anywhere.data.model.ProxyConfiguration
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the GET /api/wl-keys?token=... request and returns the parsed proxy
 * configurations. The base URLs are tried in order, falling back to the next
 * one only on exceptions; the last error is rethrown when all of them fail.
 */
internal class WhitelistKeysFetch(private val token: String) {
    suspend operator fun invoke(): List<ProxyConfiguration> {
        val normalizedToken = token.trim()
        // A blank or whitespace-only token fails here, before any request is sent.
        if (normalizedToken.isEmpty()) throw IllegalStateException("Token is empty")

        val path = "/api/wl-keys?token=${URLEncoder.encode(normalizedToken, "UTF-8")}"
        val response: VpnAiApi.WhitelistResponse = run {
            var lastError: Exception? = null
            for (baseUrl in VpnAiApi.baseUrls) {
                try {
                    // return@run leaves the loop with the first successful response; any exception
                    // moves on to the next base URL.
                    return@run withContext(Dispatchers.IO) {
                        RequestJsonCall(baseUrl + path, normalizedToken).invoke<VpnAiApi.WhitelistResponse>()
                    }
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // lastError stays null only when baseUrls is empty.
            throw lastError ?: IllegalStateException("API request failed")
        }

        // ok=false is not retried on the other base URLs, because the request itself succeeded.
        if (!response.ok) throw IllegalStateException("Whitelist API returned ok=false")

        // Keys that fail to parse are skipped; names keep the key's position in the list.
        return response.keys.mapIndexedNotNull { index, key ->
            runCatching { ProxyConfiguration.fromUrl(key).copy(name = "WL ${index + 1}") }.getOrNull()
        }
    }
}
