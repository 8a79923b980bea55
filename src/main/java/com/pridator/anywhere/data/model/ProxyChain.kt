package com.pridator.anywhere.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/** A named route through [proxyIds], first hop first. */
@Serializable
data class ProxyChain(
    @Serializable(with = UUIDSerializer::class) val id: UUID = UUID.randomUUID(),
    val name: String,
    val proxyIds: List<@Serializable(with = UUIDSerializer::class) UUID>,
)
