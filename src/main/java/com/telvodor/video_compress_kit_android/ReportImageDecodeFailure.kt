/*
 * Answers an image call on the main thread with a normal success reply whose map flags failure and
 * names the input path that could not be decoded.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportImageDecodeFailure(
    result: MethodChannel.Result,
    inputPath: String,
) {
    withContext(Dispatchers.Main) {
        result.success(
            hashMapOf<String, Any?>(
                "isSuccessful" to false,
                "error" to "Could not decode image at $inputPath",
            ),
        )
    }
}
