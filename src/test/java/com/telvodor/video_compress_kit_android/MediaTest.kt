/*
 * Drives the media method channel through a running app's messenger, the way Dart would, and
 * checks each reply. getMediaInfo and getThumbnail read a small raw video, compressImage
 * re-encodes a red JPEG, and bad input or an unknown method gets the matching reply. The last test
 * calls the top-level compressImage function directly with a plugin attached to an engine.
 */
package com.telvodor.video_compress_kit_android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import com.prilevia.prilevia_app.Host
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val dart = Host.messenger(Host.startApp())

    /**
     * 144 bytes are three 8x4 frames in YUV 4:2:0 layout (8·4·1.5 = 48 bytes each), served as a
     * video of that size.
     */
    private fun video() = dir.newFile().apply { writeBytes(ByteArray(3 * 48) { 90 }) }.also { Host.serveRawVideo(it.path, 8, 4) }

    private fun jpeg() = dir.newFile("in.jpg").apply {
        val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Writes an EXIF Make tag so the JPEG output can later be checked for a copied tag.
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_MAKE, "Prilevia"); saveAttributes() }
    }

    @Test
    fun mediaInfoRepliesMetadataOrError() {
        val input = video()
        val info = Host.call(dart, "getMediaInfo", mapOf("path" to input.path)).map
        // filesize 144 is the length of the bytes written by video().
        assertEquals(listOf<Any>(8, 4, 100L, 144L), listOf(info["width"], info["height"], info["duration"], info["filesize"]))

        // Makes the metadata retriever throw for this path. The reply then carries that
        // exception's message under MEDIA_INFO_ERROR.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp4"), IllegalArgumentException("unreadable"))
        val bad = Host.call(dart, "getMediaInfo", mapOf("path" to "/bad.mp4"))
        assertEquals("MEDIA_INFO_ERROR" to "unreadable", bad.errorCode to bad.errorMessage)
    }

    @Test
    fun thumbnailRepliesJpegOfTheFrameOrError() {
        val input = video()
        val jpeg = Host.call(dart, "getThumbnail", mapOf("path" to input.path, "quality" to 90)).value as ByteArray
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(8 to 4, frame.width to frame.height)

        assertEquals("THUMBNAIL_ERROR", Host.call(dart, "getThumbnail", mapOf("path" to input.path, "position" to 500)).errorCode)
    }

    @Test
    fun compressImageScalesInEachFormatAndKeepsJpegExif() {
        val input = jpeg()
        // Format codes 0, 1 and 2 map to the opening bytes of JPEG, PNG and RIFF (the WebP
        // container).
        val magic = mapOf(0 to "FFD8FF", 1 to "89504E", 2 to "524946")
        for ((format, start) in magic) {
            val output = File(dir.root, "out$format")
            // maxWidth 100 on the 400x200 source keeps the aspect ratio, so the output is 100x50.
            val args = mapOf("path" to input.path, "maxWidth" to 100, "format" to format, "keepExif" to true, "outputPath" to output.path)
            val reply = Host.call(dart, "compressImage", args).map
            assertEquals(listOf(true, output.path, output.length(), 100, 50), listOf("isSuccessful", "outputPath", "fileSize", "width", "height").map(reply::get))
            assertEquals(start, output.readBytes().take(3).joinToString("") { "%02X".format(it) })
            assertEquals(100, BitmapFactory.decodeFile(output.path).width)
        }
        // Only the JPEG output (format 0) is checked for the copied Make tag.
        assertEquals("Prilevia", ExifInterface(File(dir.root, "out0").path).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun badImagesAndCallsReplySo() {
        val text = dir.newFile().apply { writeText("no image") }
        // An undecodable file still gets a success reply, with isSuccessful false. A call with no
        // path gets an INVALID_ARGUMENT error instead.
        assertEquals(false, Host.call(dart, "compressImage", mapOf("path" to text.path)).map["isSuccessful"])
        assertEquals("INVALID_ARGUMENT", Host.call(dart, "compressImage", mapOf("quality" to 80)).errorCode)
        assertTrue(Host.call(dart, "compressAudio", null).notImplemented)
    }

    @Test
    fun topLevelCompressImage() {
        val plugin = VideoCompressKitAndroidPlugin()
        FlutterEngine(RuntimeEnvironment.getApplication()).plugins.add(plugin)
        val text = dir.newFile().apply { writeText("no image") }
        // Host.Reply collects what compressImage reports, and Host.await waits for it before the
        // map is read.
        fun compress(path: String) = Host.await(Host.Reply().also { compressImage(path, 100, null, plugin, 0, null, false, it, 80) }).map

        // The failure map holds exactly these two keys, and the error names the path.
        assertEquals(mapOf("isSuccessful" to false, "error" to "Could not decode image at ${text.path}"), compress(text.path))
        val good = compress(jpeg().path)
        assertEquals(listOf(true, 100, 50), listOf(good["isSuccessful"], good["width"], good["height"]))
        assertTrue(File(good["outputPath"] as String).length() > 0)
    }
}
