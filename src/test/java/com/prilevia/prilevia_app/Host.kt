package com.prilevia.prilevia_app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The host's part, shared by the tests and LaunchApp: Android starting the app, Dart calling the
 * plugin, and the device's media framework serving a raw video file.
 */
object Host {
    const val PLUGIN = "com.telvodor.video_compress_kit"
    const val PROGRESS = "com.telvodor.video_compress_kit/progress"

    /** Dart's side of one method call: what native code replied. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; done = true
        }
        override fun notImplemented() { notImplemented = true; done = true }

        @Suppress("UNCHECKED_CAST")
        val map get() = value as Map<String, Any?>
    }

    /** Starts MainActivity to resumed, as Android launches it. */
    fun startApp(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun messenger(app: ActivityController<MainActivity>): BinaryMessenger = app.get().flutterEngine!!.dartExecutor

    /** Dart listens to the progress channel, then calls [method] on the plugin; no wait. */
    fun send(messenger: BinaryMessenger, method: String, args: Map<String, Any?>?, onEvent: (Any?) -> Unit = {}): Reply {
        messenger.listenFromDart(PROGRESS, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onEvent(errorCode)
            override fun endOfStream() {}
        })
        return Reply().also { messenger.callFromDart(PLUGIN, method, args, it) }
    }

    /** Runs the main looper, where the plugin replies, until [reply] has come. */
    fun await(reply: Reply): Reply {
        val end = System.currentTimeMillis() + 60_000
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun call(messenger: BinaryMessenger, method: String, args: Map<String, Any?>?, onEvent: (Any?) -> Unit = {}) =
        await(send(messenger, method, args, onEvent))

    /** [view] and every view below it. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Serves the file at [path] as raw planar YUV 4:2:0 frames of [width]x[height] at 30 fps: an
     * extractor track, codecs that copy whole frames, its metadata, and its first frame at time 0.
     */
    fun serveRawVideo(path: String, width: Int, height: Int) {
        val frame = width * height * 3 / 2
        val bytes = File(path).readBytes().let { it.copyOf(it.size / frame * frame) }
        val durationMs = bytes.size / frame * 1000L / 30
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes)
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_RAW, ShadowMediaCodec.CodecConfig(frame, frame, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame * 4, frame * 4, copy))
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        if (bytes.isNotEmpty()) ShadowMediaMetadataRetriever.addFrame(path, 0, firstFrame(bytes, width, height))
    }

    private fun firstFrame(yuv: ByteArray, w: Int, h: Int): Bitmap {
        val pixels = IntArray(w * h) { i ->
            val chroma = (i / w / 2) * (w / 2) + (i % w) / 2
            val y = (yuv[i].toInt() and 0xff).toDouble()
            val u = (yuv[w * h + chroma].toInt() and 0xff) - 128.0
            val v = (yuv[w * h * 5 / 4 + chroma].toInt() and 0xff) - 128.0
            fun c(x: Double) = x.toInt().coerceIn(0, 255)
            Color.rgb(c(y + 1.402 * v), c(y - 0.344 * u - 0.714 * v), c(y + 1.772 * u))
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
