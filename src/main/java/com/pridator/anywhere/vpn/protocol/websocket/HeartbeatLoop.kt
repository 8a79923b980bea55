package com.pridator.anywhere.vpn.protocol.websocket

import kotlin.concurrent.withLock

import kotlinx.coroutines.delay

/**
 * Periodic ping sender.
 *
 * On every tick: build a ping frame, send it, and sleep [periodSeconds] again.
 * When the connection is no longer connected, return. On send failure, clear
 * [WebSocketConnection.heartbeatJob] and return.
 */
internal suspend fun WebSocketConnection.runHeartbeat(periodSeconds: Long) {
    // The first ping goes out one full period after start, not immediately.
    delay(periodSeconds * 1_000L)

    while (true) {
        // Losing the connection returns here without touching heartbeatJob.
        if (!isConnected()) return

        try {
            // Opcode 0x9 is a WebSocket ping, sent with an empty payload.
            val pingFrame = buildFrame(0x9, ByteArray(0))
            transportSend(pingFrame)
        } catch (_: Exception) {
            break
        }

        delay(periodSeconds * 1_000L)
    }

    // heartbeatJob is only changed under the lock.
    lock.withLock {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }
}
