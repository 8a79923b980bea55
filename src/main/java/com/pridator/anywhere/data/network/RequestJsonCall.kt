package com.pridator.anywhere.data.network

import java.net.HttpURLConnection
import java.net.URL

/**
 * Performs a single authenticated `GET {url}` with the `X-Guest-Token` header
 * and decodes the JSON body with [VpnAiApi.json]. A non-2xx status throws
 * [IllegalStateException]; the connection is always disconnected.
 */
internal class RequestJsonCall(val url: String, val token: String) {
    suspend inline operator fun <reified T> invoke(): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("User-Agent", "VPNAI")
            setRequestProperty("X-Guest-Token", token)
            // Both timeouts are in milliseconds, 30 seconds each.
            connectTimeout = 30000
            readTimeout = 30000
        }
        try {
            // Reading responseCode opens the connection, so I/O failures surface here and
            // propagate to the caller.
            val status = connection.responseCode
            // errorStream can be null, in which case body falls back to the "HTTP status" text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: "HTTP $status"
            if (status !in 200..299) {
                throw IllegalStateException("API error: HTTP $status")
            }
            return VpnAiApi.json.decodeFromString<T>(body)
        } finally {
            connection.disconnect()
        }
    }
}
