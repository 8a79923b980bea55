// Stand-in for the key service (its three mirror hosts can't be reached here): a small HTTP server on
// localhost that answers from the accounts in a JSON data file, read anew for every request.
package com.pridator.anywhere.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each account in the data file has `token`, `username`, `subscription`, `keys` (the key service's
 * key records, links in `access_value`), `notifications` and `whitelist` (links). Answers
 * `GET /api/app/{token}`, `/api/app/notify` and `/api/cbs/db` (Bearer token) and
 * `/api/wl-keys?token=` (X-Guest-Token); an unknown token gets 401.
 */
class KeyServiceStub(private val dataFile: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun account(token: String?): JsonObject? =
        Json.parseToJsonElement(dataFile.readText()).jsonObject["accounts"]!!.jsonArray.map { it.jsonObject }
            .find { it["token"]?.jsonPrimitive?.content == token }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        fun list(account: JsonObject, name: String) = account[name] as? JsonArray ?: JsonArray(emptyList())
        fun whitelist(account: JsonObject) = list(account, "whitelist").let {
            JsonObject(mapOf("ok" to JsonPrimitive(true), "keys_count" to JsonPrimitive(it.size), "keys" to it))
        }
        val body: JsonElement? = when {
            path == "/api/app/notify" -> account(bearer)?.let {
                val notifications = list(it, "notifications")
                JsonObject(mapOf("ok" to JsonPrimitive(true), "count" to JsonPrimitive(notifications.size), "notifications" to notifications))
            }
            path.startsWith("/api/app/") -> account(path.removePrefix("/api/app/"))?.let {
                JsonObject(
                    mapOf(
                        "ok" to JsonPrimitive(true),
                        "token" to it["token"]!!,
                        "username" to (it["username"] ?: JsonPrimitive(null as String?)),
                        "keys_count" to JsonPrimitive(list(it, "keys").size),
                        "subscription" to (it["subscription"] ?: JsonObject(emptyMap())),
                        "keys" to list(it, "keys"),
                    )
                )
            }
            path == "/api/cbs/db" -> account(bearer)?.let(::whitelist)
            path == "/api/wl-keys" && exchange.requestHeaders.getFirst("X-Guest-Token") == query["token"] ->
                account(query["token"])?.let(::whitelist)
            else -> null
        }
        val bytes = (body ?: JsonObject(mapOf("ok" to JsonPrimitive(false)))).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body != null) 200 else 401, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
