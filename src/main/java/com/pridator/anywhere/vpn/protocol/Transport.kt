package com.pridator.anywhere.vpn.protocol

/** A two-way byte stream. [receive] suspends until bytes arrive and throws at the end of the stream. */
interface Transport {
    suspend fun send(data: ByteArray)
    suspend fun receive(): ByteArray
    fun close() {}
}
