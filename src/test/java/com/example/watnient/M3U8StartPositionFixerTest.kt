/*
 * Feeds fixed playlist bodies through M3U8StartPositionFixerFactory, using ByteArrayDataSource or
 * a failing DataSource as the upstream. It checks where a start tag is inserted, what passes
 * through unchanged, and that the upstream is closed after a failed open.
 */
package com.example.watnient

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.example.watnient.utils.M3U8StartPositionFixerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** The playlist rewrite that the player's HTTP data source goes through. */
@RunWith(RobolectricTestRunner::class)
class M3U8StartPositionFixerTest {

    /**
     * Opens with the given URL and reads into one 4096-byte buffer until -1. The length returned
     * by open must equal the bytes actually read, so a rewritten body must report its new length.
     */
    private fun read(url: String, body: String): String {
        val source = M3U8StartPositionFixerFactory { ByteArrayDataSource(body.toByteArray()) }.createDataSource()
        val length = source.open(DataSpec(Uri.parse(url))).toInt()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            val read = source.read(buffer, total, buffer.size - total)
            if (read == -1) break
            total += read
        }
        source.close()
        assertEquals(length, total)
        return String(buffer, 0, total)
    }

    @Test
    fun startTagGoesRightAfterTheVersionTagOnce() {
        // With two version tags, the start tag goes in after the first one only.
        val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-VERSION:3\n#EXTINF:10.0,\nmain/0.ts"
        assertEquals(
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-START:TIME-OFFSET=0\n#EXT-X-VERSION:3\n#EXTINF:10.0,\nmain/0.ts",
            read("http://127.0.0.1/hls/m001/main.m3u8", playlist)
        )
    }

    @Test
    fun playlistWithoutVersionTagAndOtherFilesStayUnchanged() {
        val playlist = "#EXTM3U\n#EXTINF:10.0,\nmain/0.ts"
        assertEquals(playlist, read("http://127.0.0.1/hls/m001/main.m3u8", playlist))
        val segment = "#EXT-X-VERSION:3\n"
        assertEquals(segment, read("http://127.0.0.1/hls/m001/main/0.ts", segment))
    }

    @Test
    fun failedPlaylistReadStillReleasesTheUpstream() {
        var upstreamOpen = false
        val upstream = object : DataSource {
            override fun addTransferListener(transferListener: TransferListener) {}
            override fun open(dataSpec: DataSpec): Long = C.LENGTH_UNSET.toLong().also { upstreamOpen = true }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("connection reset")
            override fun getUri(): Uri? = null
            override fun close() { upstreamOpen = false }
        }
        val source = M3U8StartPositionFixerFactory { upstream }.createDataSource()
        assertThrows(IOException::class.java) { source.open(DataSpec(Uri.parse("http://127.0.0.1/hls/m001/main.m3u8"))) }
        source.close()
        assertFalse(upstreamOpen)
    }
}
