// Stand-in for a VLESS server with the XHTTP transport ("packet-up" over HTTP/1.1), which no served
// package has: `GET {path}/{session}` streams the server's bytes back as a chunked body, and each
// `POST {path}/{session}/{seq}` carries client bytes, the VLESS request header first. Optional TLS.
package com.pridator.anywhere.stubs

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class XHttpVlessServer(private val userId: UUID, private val path: String, tls: SSLContext? = null) {
    private val server: ServerSocket = tls?.serverSocketFactory?.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        ?: ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** How many VLESS requests reached a target. */
    val relayed = AtomicInteger()
    private val sessions = ConcurrentHashMap<String, Session>()

    private inner class Session {
        val opened = CountDownLatch(1)
        @Volatile var target: Socket? = null
        var header = ByteArray(0)
    }

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { client.use { serve(it) } } }
            }
        }
    }

    fun stop() = server.close()

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream().buffered())
        val output = client.getOutputStream()
        while (true) {
            val request = readLine(input) ?: return
            val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val (method, target) = request.split(' ')
            val parts = target.removePrefix(path.trimEnd('/')).trim('/').split('/')
            if (!target.startsWith(path.trimEnd('/') + "/") || parts[0].isEmpty()) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                continue
            }
            // The sequence number in parts[1] is ignored, so bodies are joined in the order the
            // POSTs arrive, while an XHTTP server orders packet-up uploads by that number.
            val session = sessions.getOrPut(parts[0]) { Session() }
            if (method == "GET") return download(session, output)
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
            upload(session, body)
            output.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
        }
    }

    private fun chunk(output: OutputStream, data: ByteArray) {
        output.write("${Integer.toHexString(data.size)}\r\n".toByteArray() + data + "\r\n".toByteArray())
        output.flush()
    }

    private fun download(session: Session, output: OutputStream) {
        output.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
        output.flush()
        session.opened.await()
        val target = session.target ?: return
        chunk(output, byteArrayOf(0, 0))
        val buffer = ByteArray(16384)
        while (true) {
            val count = runCatching { target.getInputStream().read(buffer) }.getOrDefault(-1)
            if (count < 0) break
            chunk(output, buffer.copyOf(count))
        }
        output.write("0\r\n\r\n".toByteArray())
        target.close()
    }

    /** Collects the VLESS header (version, user id, addons, command, port, address), then relays. */
    private fun upload(session: Session, body: ByteArray) {
        session.target?.let { return it.getOutputStream().write(body) }
        val data = session.header + body
        session.header = data
        if (data.size < 22) return
        val addonsEnd = 18 + data[17]
        if (data.size < addonsEnd + 4) return
        val port = ((data[addonsEnd + 1].toInt() and 0xFF) shl 8) or (data[addonsEnd + 2].toInt() and 0xFF)
        val type = data[addonsEnd + 3].toInt()
        val start = addonsEnd + 4 + if (type == 2) 1 else 0
        val length = when (type) { 1 -> 4; 3 -> 16; else -> data.getOrElse(addonsEnd + 4) { 0 }.toInt() and 0xFF }
        if (data.size < start + length) return
        val id = java.nio.ByteBuffer.wrap(data, 1, 16).let { UUID(it.long, it.long) }
        val host = if (type == 2) String(data, start, length) else InetAddress.getByAddress(data.copyOfRange(start, start + length)).hostAddress!!
        // The command byte at addonsEnd is never read, so every request opens a TCP connection,
        // while VLESS also has a UDP command.
        if (id == userId) runCatching { Socket(host, port) }.getOrNull()?.let {
            session.target = it
            relayed.incrementAndGet()
            it.getOutputStream().write(data.copyOfRange(start + length, data.size))
        }
        session.opened.countDown()
    }
}
