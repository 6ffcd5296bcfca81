/*
 * Answers an image-compression call on the main thread with a success map holding the output path,
 * the file's current byte length and the final width and height.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportImageCompressed(
    result: MethodChannel.Result,
    outFile: File,
    finalW: Int,
    finalH: Int,
) {
    withContext(Dispatchers.Main) {
        result.success(
            hashMapOf<String, Any?>(
                "outputPath" to outFile.absolutePath,
                "isSuccessful" to true,
                "fileSize" to outFile.length(),
                "width" to finalW,
                "height" to finalH,
            ),
        )
    }
}
