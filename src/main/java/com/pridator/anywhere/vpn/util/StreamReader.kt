package com.pridator.anywhere.vpn.util

/** Buffers what [source] gives, so that HTTP heads, lines and exact counts can be read from a stream. */
class StreamReader(private val source: suspend () -> ByteArray) {
    private var buffer = ByteArray(0)

    /** Reads up to and without [delimiter], dropping the delimiter. */
    suspend fun readUntil(delimiter: String): String {
        val pattern = delimiter.toByteArray()
        var index: Int
        while (indexOf(pattern).also { index = it } < 0) buffer += source()
        return String(take(index + pattern.size), 0, index, Charsets.ISO_8859_1)
    }

    suspend fun readHead() = readUntil("\r\n\r\n")

    suspend fun readLine() = readUntil("\r\n")

    suspend fun readExact(count: Int): ByteArray {
        while (buffer.size < count) buffer += source()
        return take(count)
    }

    /** What is buffered, or the next bytes from the source; at most [max] bytes. */
    suspend fun read(max: Int = Int.MAX_VALUE): ByteArray {
        if (buffer.isEmpty()) buffer = source()
        return take(minOf(max, buffer.size))
    }

    private fun take(count: Int): ByteArray =
        buffer.copyOf(count).also { buffer = buffer.copyOfRange(count, buffer.size) }

    private fun indexOf(pattern: ByteArray): Int =
        (0..buffer.size - pattern.size).firstOrNull { i -> pattern.indices.all { buffer[i + it] == pattern[it] } } ?: -1
}

/** The status code of an HTTP response head, or 0 when the head has none. */
fun httpStatus(head: String): Int = head.substringBefore("\r\n").split(' ').getOrNull(1)?.toIntOrNull() ?: 0

/** The value of header [name] in an HTTP head, matched without regard to case. */
fun httpHeader(head: String, name: String): String? = head.split("\r\n").drop(1)
    .firstOrNull { it.substringBefore(':').trim().equals(name, ignoreCase = true) }?.substringAfter(':')?.trim()
