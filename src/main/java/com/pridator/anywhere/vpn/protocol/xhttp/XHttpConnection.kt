/*
 * Speaks XHTTP packet-up over two HTTP/1.1 connections. The download connection carries one GET,
 * sent by open, and the body of its response is the stream from the server. Each send posts one
 * numbered request on a separate upload connection and waits for its answer before returning. open
 * must come before the first receive, because receive begins by reading the GET's response head.
 */
package com.pridator.anywhere.vpn.protocol.xhttp

import com.pridator.anywhere.vpn.protocol.Transport
import com.pridator.anywhere.vpn.util.StreamReader
import com.pridator.anywhere.vpn.util.httpHeader
import com.pridator.anywhere.vpn.util.httpStatus
import java.io.EOFException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * XHTTP in its packet-up form over HTTP/1.1: the bytes from the server are the body of
 * `GET {path}/{session}` on [download]; each [send] is `POST {path}/{session}/{seq}` on an upload
 * connection that [openUpload] makes when the first one is sent.
 */
class XHttpConnection(
    private val download: TransportClosures,
    private val openUpload: suspend () -> TransportClosures,
    private val host: String,
    path: String,
) : Transport {
    /**
     * A random UUID per connection names the session; a trailing slash on path is dropped, so /xh/
     * and /xh both give /xh/<uuid>.
     */
    private val sessionPath = path.trimEnd('/') + "/" + UUID.randomUUID()
    private val downloadReader = StreamReader(download.receive)
    private var upload: Pair<TransportClosures, StreamReader>? = null
    private val uploadLock = Mutex()
    private var seq = 0L
    private var headRead = false
    private var chunked = false
    private var chunkLeft = -1L

    suspend fun open() = download.send("GET $sessionPath HTTP/1.1\r\nHost: $host\r\n\r\n".toByteArray())

    override suspend fun send(data: ByteArray) = uploadLock.withLock {
        // The upload is created once, under the lock, so concurrent sends never open two; its
        // reader keeps leftover bytes between responses.
        val (closures, reader) = upload ?: openUpload().let { it to StreamReader(it.receive) }.also { upload = it }
        closures.sendAsync(
            "POST $sessionPath/${seq++} HTTP/1.1\r\nHost: $host\r\nContent-Length: ${data.size}\r\n\r\n".toByteArray() + data
        )
        val head = reader.readHead()
        // The body is read and dropped so that the next response head starts at the reader's
        // position; without a Content-Length it counts as empty.
        reader.readExact(httpHeader(head, "Content-Length")?.toIntOrNull() ?: 0)
        if (httpStatus(head) != 200) throw IOException("XHTTP upload failed: ${head.substringBefore("\r\n")}")
    }

    override suspend fun receive(): ByteArray {
        if (!headRead) {
            val head = downloadReader.readHead()
            if (httpStatus(head) != 200) throw IOException("XHTTP download failed: ${head.substringBefore("\r\n")}")
            chunked = httpHeader(head, "Transfer-Encoding").equals("chunked", ignoreCase = true)
            headRead = true
        }
        if (!chunked) return downloadReader.read()
        // chunkLeft is -1 before the first chunk, so no CRLF is skipped then; at 0 the CRLF after
        // the previous chunk's data is read before the next size line.
        if (chunkLeft <= 0) {
            if (chunkLeft == 0L) downloadReader.readLine()
            // Sizes are hex, and any extension after ';' is ignored: "1a;x=y" gives 26.
            chunkLeft = downloadReader.readLine().substringBefore(';').trim().toLong(16)
            if (chunkLeft == 0L) throw EOFException("XHTTP download ended")
        }
        // A read returns at most what is left of the chunk, so chunk framing never reaches the
        // caller.
        return downloadReader.read(chunkLeft.toInt()).also { chunkLeft -= it.size }
    }

    override fun close() {
        download.close()
        upload?.first?.close()
    }
}
