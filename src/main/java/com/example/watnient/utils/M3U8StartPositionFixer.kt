package com.example.watnient.utils

import android.net.Uri
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayInputStream

/**
 * DataSource wrapper that injects an #EXT-X-START:TIME-OFFSET=0 tag
 * after the #EXT-X-VERSION tag of m3u8 playlists.
 */
@OptIn(UnstableApi::class)
class M3U8StartPositionFixer(
    private val upstreamDataSource: DataSource
) : DataSource {

    private var byteArrayInputStream: ByteArrayInputStream? = null
    private var isM3U8 = false
    private var cachedUri: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) {
        upstreamDataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        return try {
            val uri = dataSpec.uri.toString()
            // Only the URI path suffix is checked; a playlist URL with a query string after
            // ".m3u8" passes through unmodified.
            isM3U8 = uri.endsWith(".m3u8")

            if (isM3U8) {
                // Read the m3u8 content
                upstreamDataSource.open(dataSpec)
                // Stored before the upstream is closed, because a closed DataSource may no longer
                // report its URI.
                cachedUri = upstreamDataSource.uri

                // Read all bytes from the upstream
                val originalBytes = readAllBytes(upstreamDataSource)
                val originalContent = String(originalBytes, Charsets.UTF_8)
                // Upstream is closed here, so close() must skip it for playlists; isM3U8 carries
                // that state until the next open().
                upstreamDataSource.close()

                // Fix the playlist content
                val fixedContent = fixM3U8Content(originalContent)
                val fixedBytes = fixedContent.toByteArray(Charsets.UTF_8)

                // Create input stream from fixed content
                byteArrayInputStream = ByteArrayInputStream(fixedBytes)
                // The returned length is the size after injection, not the upstream length, so
                // readers see the rewritten body.
                fixedBytes.size.toLong()
            } else {
                // Pass through non-m3u8 files directly
                upstreamDataSource.open(dataSpec)
            }
        } catch (e: Exception) {
            Log.e("M3U8Fixer", "M3U8Fixer exception in open(): " + e.message, e)
            // The upstream may still be open, so close() must release it
            isM3U8 = false
            throw e
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return if (isM3U8) {
            // Read from our modified content
            byteArrayInputStream?.read(buffer, offset, length) ?: -1
        } else {
            // Direct passthrough for other files
            upstreamDataSource.read(buffer, offset, length)
        }
    }

    override fun getUri(): Uri? {
        return cachedUri ?: upstreamDataSource.uri
    }

    override fun close() {
        byteArrayInputStream?.close()
        byteArrayInputStream = null
        cachedUri = null
        // Only close upstream if we didn't already close it for an m3u8 file
        if (!isM3U8) {
            upstreamDataSource.close()
        }
    }

    private fun readAllBytes(dataSource: DataSource): ByteArray {
        val buffer = ByteArray(8192)
        val result = mutableListOf<Byte>()

        while (true) {
            // Reads until -1, so the whole playlist is held in memory before anything is returned.
            val bytesRead = dataSource.read(buffer, 0, buffer.size)
            if (bytesRead == -1) break
            // Each byte is boxed into the list; fine for playlists, costly for large bodies.
            for (i in 0 until bytesRead) {
                result.add(buffer[i])
            }
        }

        return result.toByteArray()
    }

    private fun fixM3U8Content(originalContent: String): String {
        // lines() splits on \n, \r\n and \r, and the join below writes \n only, so CRLF playlists
        // come out with LF endings.
        val lines = originalContent.lines()
        val fixedLines = mutableListOf<String>()
        var startTagAdded = false

        for (line in lines) {
            fixedLines.add(line)

            // Add start tag after #EXT-X-VERSION and before other tags
            if (!startTagAdded && line.startsWith("#EXT-X-VERSION:")) {
                fixedLines.add("#EXT-X-START:TIME-OFFSET=0")
                startTagAdded = true
                Log.i("M3U8Fixer", "Injected #EXT-X-START:TIME-OFFSET=0 tag")
            }
        }

        // Without a version line the playlist is returned with no start tag added.
        if (!startTagAdded) {
            Log.w("M3U8Fixer", "WARNING: #EXT-X-VERSION tag not found in m3u8")
        }

        return fixedLines.joinToString("\n")
    }
}
