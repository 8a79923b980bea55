package com.pridator.anywhere.data.network

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

object DateUtils {
    /** Reads an ISO-8601 timestamp, with or without an offset (none means UTC); null when it is not one. */
    fun parseIsoTimestamp(text: String): Instant? =
        runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrNull()
}
