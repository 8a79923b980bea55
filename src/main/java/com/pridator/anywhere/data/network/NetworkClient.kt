/*
 * Performs blocking HTTP GETs with the given headers and returns the status code with the body
 * bytes. A non-2xx answer is read from the error stream, and a missing stream gives an empty body.
 * The class holds no state, so the shared instance can serve every caller.
 */
package com.pridator.anywhere.data.network

import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP GET over [HttpURLConnection]; the body of an error answer is kept too. */
class NetworkClient {
    class Response(val statusCode: Int, val data: ByteArray)

    fun get(url: String, headers: Map<String, String>): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Reading responseCode sends the request. Network failures surface here as
            // IOException, thrown to the caller after disconnect runs.
            val status = connection.responseCode
            // errorStream may be null, for example when no body was sent, which is why an empty
            // array is the fallback.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return Response(status, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        val shared = NetworkClient()
    }
}
