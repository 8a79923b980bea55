package com.pridator.anywhere.data.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

/** A source of proxies: the key service account they were imported from. */
@Serializable
data class Subscription(
    val id: String,
    val name: String,
    val token: String,
    val username: String?,
    val subscriptionStatus: String?,
    val expiresAt: String?,
    val trafficUsed: Long?,
    val trafficTotal: Long?,
    @Serializable(with = InstantSerializer::class) val lastUpdate: Instant,
) {
    companion object {
        /** All whitelist proxies share this one subscription id, so they can be replaced together. */
        val whitelistSubscriptionId: UUID = UUID.nameUUIDFromBytes("whitelist".toByteArray())
    }
}
