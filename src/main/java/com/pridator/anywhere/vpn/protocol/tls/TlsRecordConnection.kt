/*
 * Moves bytes between a plaintext caller and a record-level Transport. handshake follows the
 * engine's handshake status, wrapping empty input to produce records, unwrapping incoming ones and
 * running delegated tasks. Sending and receiving take separate mutexes, so one sender and one
 * receiver may run at once; receive also takes the send lock when unwrapping leaves the engine
 * needing to write. Ciphertext not yet consumed stays in inbound between calls, and plaintext that
 * arrives during the handshake waits in early for the first receive.
 */
package com.pridator.anywhere.vpn.protocol.tls

import com.pridator.anywhere.vpn.protocol.Transport
import java.io.EOFException
import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLEngineResult.Status
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** TLS records over [transport], driven by [engine]: plaintext in [send], plaintext out of [receive]. */
class TlsRecordConnection(private val engine: SSLEngine, private val transport: Transport) : Transport {
    /**
     * Starts empty, so the first unwrap underflows and reads from the transport; it stays in read
     * mode, positioned at the next unconsumed byte.
     */
    private var inbound: ByteBuffer = ByteBuffer.allocate(0)
    private var early = ByteArray(0)
    private val sendLock = Mutex()
    private val receiveLock = Mutex()

    internal suspend fun handshake() {
        engine.beginHandshake()
        while (true) {
            when (engine.handshakeStatus) {
                HandshakeStatus.NEED_WRAP -> wrap(ByteArray(0))
                // Plaintext unwrapped during the handshake is appended to early instead of being
                // dropped.
                HandshakeStatus.NEED_UNWRAP, HandshakeStatus.NEED_UNWRAP_AGAIN -> early += unwrap()
                HandshakeStatus.NEED_TASK -> runTasks()
                else -> return
            }
        }
    }

    override suspend fun send(data: ByteArray) = sendLock.withLock { wrap(data) }

    suspend fun sendAsync(data: ByteArray) = send(data)

    override suspend fun receive(): ByteArray = receiveLock.withLock {
        var data = early.also { early = ByteArray(0) }
        // An unwrap can consume a record that yields no plaintext, so this loops until some bytes
        // come out.
        while (data.isEmpty()) {
            data = unwrap()
            if (engine.handshakeStatus == HandshakeStatus.NEED_WRAP) sendLock.withLock { wrap(ByteArray(0)) }
        }
        data
    }

    fun cancel() {
        engine.closeOutbound()
        transport.close()
    }

    override fun close() = cancel()

    private suspend fun wrap(data: ByteArray) {
        val source = ByteBuffer.wrap(data)
        do {
            // One buffer of the session's packet size holds one record, so a large input takes
            // several passes of this loop.
            val out = ByteBuffer.allocate(engine.session.packetBufferSize)
            val result = engine.wrap(source, out)
            if (result.status == Status.CLOSED) throw EOFException("TLS connection closed")
            if (result.handshakeStatus == HandshakeStatus.NEED_TASK) runTasks()
            if (out.position() > 0) transport.send(out.array().copyOf(out.position()))
        } while (source.hasRemaining())
    }

    /** Unwraps one record, reading from the transport until a whole one is there; gives its plaintext. */
    private suspend fun unwrap(): ByteArray {
        var out = ByteBuffer.allocate(engine.session.applicationBufferSize)
        while (true) {
            val result = engine.unwrap(inbound, out)
            when (result.status) {
                Status.BUFFER_UNDERFLOW -> {
                    val more = transport.receive()
                    // Unconsumed bytes are copied into a new buffer followed by the new ones, then
                    // flipped for reading.
                    inbound = ByteBuffer.allocate(inbound.remaining() + more.size).put(inbound).put(more).flip()
                }
                // Doubling keeps what was already unwrapped, because the flipped old buffer is
                // copied into the new one.
                Status.BUFFER_OVERFLOW -> out = ByteBuffer.allocate(out.capacity() * 2).put(out.flip())
                Status.CLOSED -> throw EOFException("TLS connection closed")
                else -> {
                    if (result.handshakeStatus == HandshakeStatus.NEED_TASK) runTasks()
                    return out.array().copyOf(out.position())
                }
            }
        }
    }

    private fun runTasks() {
        while (true) (engine.delegatedTask ?: return).run()
    }
}
