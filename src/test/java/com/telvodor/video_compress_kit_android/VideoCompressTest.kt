/*
 * Runs compressVideo over the method channel on raw YUV frames that the media shadows serve as a
 * video. The tests check the output bytes, the progress events, cancellation by session or for all
 * sessions, quality caps, the missing-track error and the fast-start pass. Cancelling needs a
 * blocking encoder, so the cancel call is known to arrive mid-encode.
 */
package com.telvodor.video_compress_kit_android

import android.media.MediaFormat
import com.prilevia.prilevia_app.Host
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoCompressTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val dart = Host.messenger(Host.startApp())

    /** Three 8x4 frames; byte i of frame f holds f * 50 + i. */
    private fun rawVideo(): File = dir.newFile().apply {
        writeBytes(ByteArray(3 * 48) { (it / 48 * 50 + it % 48).toByte() })
        Host.serveRawVideo(path, 8, 4)
    }

    @Test
    fun compressScalesFramesCopiesAudioAndReportsProgress() {
        val input = rawVideo()
        val audio = byteArrayOf(9, 8, 7, 6)
        // Adds a one-sample audio track to the same source. The compressor should copy it
        // unchanged after the video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio)
        val output = File(dir.root, "out/small.mp4")
        val events = mutableListOf<Any?>()
        val args = mapOf("path" to input.path, "sessionId" to "s1", "width" to 4, "outputPath" to output.path, "deleteOrigin" to true)
        // The lambda gets each event sent on the progress stream.
        val reply = Host.call(dart, "compressVideo", args) { events.add(it) }.map

        assertEquals(true, reply["isSuccessful"])
        assertEquals(output.path, reply["outputPath"])
        assertEquals(output.length(), reply["fileSize"])
        // 4x2: every other Y of rows 0 and 2, then every other U and V of row 0.
        val picked = intArrayOf(0, 2, 4, 6, 16, 18, 20, 22, 32, 34, 40, 42)
        val frames = (0 until 3).flatMap { f -> picked.map { (f * 50 + it).toByte() } }
        // The output is exactly the scaled frames followed by the audio sample, with nothing
        // between them.
        assertArrayEquals(frames.toByteArray() + audio, output.readBytes())
        assertTrue(events.all { (it as Map<*, *>)["sessionId"] == "s1" })
        assertEquals(100.0, (events.last() as Map<*, *>)["progress"])
        assertFalse(input.exists())
    }

    @Test
    fun cancelBySessionOrAllRepliesCancelled() {
        // First cancels session "s2" by id, then sends the call with no arguments, which cancels
        // every session.
        for (session in listOf("s2", null)) {
            val input = rawVideo()
            val entered = CountDownLatch(1)
            val release = CountDownLatch(1)
            // The encoder blocks on its first frame. "entered" signals that encoding has begun,
            // and "release" holds it there until the cancel has been sent.
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(48, 48) { i, o ->
                entered.countDown()
                release.await()
                o.put(i)
            })
            // Unlike call, send does not wait for the reply, so the cancel can run while the
            // encode is in progress.
            val reply = Host.send(dart, "compressVideo", mapOf("path" to input.path, "sessionId" to "s2"))
            assertTrue(entered.await(10, TimeUnit.SECONDS))
            Host.call(dart, "cancelCompression", session?.let { mapOf("sessionId" to it) })
            release.countDown()
            assertEquals(mapOf("isSuccessful" to false, "isCancelled" to true), Host.await(reply).value)
        }
    }

    @Test
    fun qualityCapsTheLongerSideWithoutEnlarging() {
        // 1280x8 in 4:2:0 is 15360 bytes per frame, so this is two frames.
        val input = dir.newFile().apply { writeBytes(ByteArray(2 * 15360)) }
        Host.serveRawVideo(input.path, 1280, 8)
        val small = Host.call(dart, "compressVideo", mapOf("path" to input.path, "sessionId" to "s5", "quality" to 0)).map
        // Quality 0 brings the longer side down to 640, giving 640x4 frames of 3840 bytes, 7680
        // for two.
        assertEquals(2 * 640 * 4 * 3 / 2L, small["fileSize"])
        val kept = Host.call(dart, "compressVideo", mapOf("path" to input.path, "sessionId" to "s6", "quality" to 2)).map
        // Quality 2 leaves the 1280-wide frames as they are, so the output is the same size as the
        // input.
        assertEquals(2 * 15360L, kept["fileSize"])
    }

    @Test
    fun inputWithoutVideoTrackFails() {
        val reply = Host.call(dart, "compressVideo", mapOf("path" to "/none.mp4", "sessionId" to "s3")).map
        assertEquals(false, reply["isSuccessful"])
        assertEquals("No video track in /none.mp4", reply["error"])
    }

    @Test
    fun faststartRunsOnTheMuxedFile() {
        val args = mapOf("path" to rawVideo().path, "sessionId" to "s4", "faststart" to true)
        val reply = Host.call(dart, "compressVideo", args).map
        assertEquals(false, reply["isSuccessful"])
        // As the first test shows, the output here holds raw frame bytes rather than MP4 boxes, so
        // the fast-start pass reads a box size larger than the file.
        assertTrue(reply["error"] as String, (reply["error"] as String).contains("exceeds file size"))
    }
}
