package com.telvodor.video_compress_kit_android

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replies with the JPEG bytes of the sync frame closest to [position] milliseconds, on the main
 * thread. No frame there, or a path the retriever can't open, replies THUMBNAIL_ERROR.
 */
suspend fun loadThumbnail(path: String, position: Int, quality: Int, result: MethodChannel.Result) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        val frame = retriever.getFrameAtTime(position * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: throw IllegalStateException("No frame at $position ms in $path")
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        withContext(Dispatchers.Main) { result.success(jpeg.toByteArray()) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { result.error("THUMBNAIL_ERROR", e.message, null) }
    } finally {
        retriever.release()
    }
}
