/*
 * Wraps a SocketChannel as a Transport whose blocking connect, write and read run in
 * runInterruptible on the IO dispatcher. Cancelling the calling coroutine interrupts the thread,
 * and an interrupted blocking channel operation closes the channel.
 */
package com.pridator.anywhere.vpn.util

import com.pridator.anywhere.vpn.protocol.Transport
import java.io.EOFException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A TCP connection whose blocking calls run on the IO dispatcher and end when the coroutine is cancelled. */
class NioSocket internal constructor(private val channel: SocketChannel) : Transport {
    override suspend fun send(data: ByteArray) = runInterruptible(Dispatchers.IO) {
        val buffer = ByteBuffer.wrap(data)
        // A call may write only part of the buffer, so this loops until every byte is out.
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    override suspend fun receive(): ByteArray = runInterruptible(Dispatchers.IO) {
        val buffer = ByteBuffer.allocate(16384)
        // Returns what one read gives, at most 16384 bytes; -1 at end of stream becomes the
        // EOFException that Transport requires.
        val count = channel.read(buffer)
        if (count < 0) throw EOFException("Connection closed")
        buffer.array().copyOf(count)
    }

    override fun close() = channel.close()

    companion object {
        suspend fun connect(host: String, port: Int, timeoutMs: Int = 10_000): NioSocket =
            runInterruptible(Dispatchers.IO) {
                val channel = SocketChannel.open()
                try {
                    channel.socket().connect(InetSocketAddress(host, port), timeoutMs)
                } catch (e: Exception) {
                    // Closing on any failure, including the connect timeout, which is 10 seconds
                    // by default, keeps the channel from being left open.
                    channel.close()
                    throw e
                }
                NioSocket(channel)
            }
    }
}
