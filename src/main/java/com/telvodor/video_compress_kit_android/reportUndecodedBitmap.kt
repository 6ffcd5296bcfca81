/*
 * Answers the channel with an isSuccessful-false map whose error names the path that failed to
 * decode.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel

suspend fun reportUndecodedBitmap(
    result: MethodChannel.Result,
    path: String,
) {
    result.success(
        hashMapOf(
            "isSuccessful" to false,
            "error" to "Could not decode image at $path",
        ),
    )
}
