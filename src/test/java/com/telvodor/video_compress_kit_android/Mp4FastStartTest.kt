/*
 * Builds tiny MP4 files from hand-made boxes and checks Mp4FastStart.process. The moov box must
 * move ahead of mdat, and its stco chunk offsets must grow by moov's size. A second pass reports
 * false, and a file with no moov throws.
 */
package com.telvodor.video_compress_kit_android

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class Mp4FastStartTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Box layout: a 4-byte big-endian size that counts the 8-byte header, then the 4-byte type,
     * then the body.
     */
    private fun box(type: String, vararg body: ByteArray): ByteArray {
        val content = body.fold(ByteArray(0)) { all, part -> all + part }
        return ByteBuffer.allocate(8 + content.size).putInt(8 + content.size).put(type.toByteArray()).put(content).array()
    }

    private fun moov(chunkOffset: Int) =
        box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(chunkOffset).array()))))))

    private val ftyp = box("ftyp", "isom".toByteArray(), ByteArray(4))
    private val mdat = box("mdat", byteArrayOf(1, 2, 3, 4))

    @Test
    fun moovMovesBeforeMdatWithShiftedOffsets() {
        // ftyp is 16 bytes and mdat 12, so the offset 24 points at mdat's payload.
        val file = dir.newFile().apply { writeBytes(ftyp + mdat + moov(ftyp.size + 8)) }
        assertTrue(Mp4FastStart.process(file.path))
        val moovSize = moov(0).size
        // moov is 60 bytes, so after the move the offset becomes 24 + 60 = 84. That is again the
        // start of mdat's payload (16 + 60 + 8).
        assertArrayEquals(ftyp + moov(ftyp.size + 8 + moovSize) + mdat, file.readBytes())
        // The file is already fast-start now, so a second pass changes nothing and returns false.
        assertFalse(Mp4FastStart.process(file.path))
    }

    @Test
    fun fileWithoutMoovThrows() {
        val file = dir.newFile().apply { writeBytes(ftyp + mdat) }
        val e = assertThrows(FastStartException::class.java) { Mp4FastStart.process(file.path) }
        assertEquals("No moov atom found in ${file.path}", e.message)
    }
}
