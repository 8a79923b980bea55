/*
 * Runs a client WebSocket over caller-supplied send and receive functions. upgrade sends the HTTP
 * handshake, requires status 101, sets the connected flag and launches the heartbeat. All outgoing
 * frames pass through transportSend, whose mutex keeps heartbeat pings, pong replies and send from
 * interleaving their bytes. receive decodes frames and answers pings itself. close clears the
 * flag, cancels the heartbeat and closes the stream.
 */
package com.pridator.anywhere.vpn.protocol.websocket

import android.util.Log
import com.pridator.anywhere.vpn.protocol.Transport
import com.pridator.anywhere.vpn.util.StreamReader
import com.pridator.anywhere.vpn.util.httpStatus
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "WebSocketConnection"

/**
 * A client WebSocket over any byte stream, given as its [sender] and [receiver]: the HTTP upgrade,
 * masked binary frames out, data frames in, ping answered with pong, close reported as
 * [WebSocketError.ConnectionClosed]. A heartbeat pings the server while the connection is up.
 */
class WebSocketConnection(
    private val sender: suspend (ByteArray) -> Unit,
    receiver: suspend () -> ByteArray,
    private val closeStream: () -> Unit,
) : Transport {
    private val reader = StreamReader(receiver)
    private val sendLock = Mutex()
    val lock = ReentrantLock()
    /**
     * Guarded by lock, and written by upgrade, by close, and by the heartbeat loop when a ping
     * send fails.
     */
    var heartbeatJob: Job? = null

    /**
     * Volatile because the heartbeat coroutine on the IO dispatcher reads it while receive and
     * close write it from other threads.
     */
    @Volatile
    private var connected = false

    fun isConnected() = connected

    suspend fun upgrade(host: String, path: String, heartbeatSeconds: Long = 30) {
        val key = Base64.getEncoder().encodeToString(Random.nextBytes(16))
        transportSend(
            ("GET $path HTTP/1.1\r\nHost: $host\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray()
        )
        val head = try {
            reader.readHead()
        } catch (e: IOException) {
            throw WebSocketError.UpgradeFailed(e.message ?: "no answer")
        }
        // Any status other than 101 Switching Protocols fails, with the response's status line as
        // the reason.
        if (httpStatus(head) != 101) throw WebSocketError.UpgradeFailed(head.substringBefore("\r\n"))
        Log.d(TAG, "upgraded $host$path")
        connected = true
        lock.withLock { heartbeatJob = CoroutineScope(Dispatchers.IO).launch { runHeartbeat(heartbeatSeconds) } }
    }

    /**
     * Client frames always set FIN and the mask bit. A length under 126 fits in the second byte. A
     * length of 300 gives 0xFE 0x01 0x2C: 126 plus the mask bit, then a 16-bit length. Anything
     * larger uses 127 plus a 64-bit length.
     */
    fun buildFrame(opcode: Int, payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x80 or opcode)
        when {
            payload.size < 126 -> out.write(0x80 or payload.size)
            payload.size < 65536 -> out.write(byteArrayOf(0xFE.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()))
            else -> out.write(ByteBuffer.allocate(9).put(0xFF.toByte()).putLong(payload.size.toLong()).array())
        }
        val mask = Random.nextBytes(4)
        out.write(mask)
        out.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        return out.toByteArray()
    }

    suspend fun transportSend(frame: ByteArray) = sendLock.withLock { sender(frame) }

    override suspend fun send(data: ByteArray) = transportSend(buildFrame(0x2, data))

    override suspend fun receive(): ByteArray {
        while (true) {
            val (first, second) = reader.readExact(2).map { it.toInt() and 0xFF }
            // The low 7 bits of the second byte hold the length. A value of 126 or 127 means a
            // 16-bit or 64-bit extended length follows.
            val length = when (val short = second and 0x7F) {
                126 -> ByteBuffer.wrap(reader.readExact(2)).short.toInt() and 0xFFFF
                127 -> ByteBuffer.wrap(reader.readExact(8)).long.toInt()
                else -> short
            }
            val mask = if (second and 0x80 != 0) reader.readExact(4) else null
            val payload = reader.readExact(length)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (first and 0x0F) {
                // Continuation, text and binary payloads are returned separately, without
                // reassembly. Empty payloads are skipped, and the loop reads the next frame.
                0x0, 0x1, 0x2 -> if (payload.isNotEmpty()) return payload
                0x8 -> {
                    connected = false
                    // A close payload begins with a big-endian status code. Without those two
                    // bytes, 1005 (no status received) is reported, and any remaining bytes become
                    // the reason text.
                    val code = if (payload.size >= 2) ByteBuffer.wrap(payload).short.toInt() and 0xFFFF else 1005
                    throw WebSocketError.ConnectionClosed(code, String(payload.drop(2).toByteArray()))
                }
                // A ping is answered at once with a pong that echoes its payload, and then reading
                // continues.
                0x9 -> transportSend(buildFrame(0xA, payload))
                0xA -> Unit
                else -> throw WebSocketError.InvalidFrame("opcode ${first and 0x0F}")
            }
        }
    }

    override fun close() {
        connected = false
        lock.withLock {
            heartbeatJob?.cancel()
            heartbeatJob = null
        }
        closeStream()
    }
}
