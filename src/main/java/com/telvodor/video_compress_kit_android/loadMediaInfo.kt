package com.telvodor.video_compress_kit_android

import android.media.MediaMetadataRetriever
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replies with the file's metadata on the main thread; a value the file lacks is null. A path the
 * retriever can't open replies MEDIA_INFO_ERROR.
 */
suspend fun loadMediaInfo(path: String, result: MethodChannel.Result) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        fun meta(key: Int) = retriever.extractMetadata(key)
        val info = hashMapOf<String, Any?>(
            "path" to path,
            "title" to meta(MediaMetadataRetriever.METADATA_KEY_TITLE),
            "author" to meta(MediaMetadataRetriever.METADATA_KEY_AUTHOR),
            "width" to meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
            "height" to meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
            "rotation" to meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull(),
            "duration" to meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
            "bitrate" to meta(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull(),
            "filesize" to File(path).length(),
        )
        withContext(Dispatchers.Main) { result.success(info) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { result.error("MEDIA_INFO_ERROR", e.message, null) }
    } finally {
        retriever.release()
    }
}
