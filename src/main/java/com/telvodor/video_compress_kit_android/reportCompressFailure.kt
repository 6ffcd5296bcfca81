/*
 * Answers the channel with an isSuccessful-false map holding the exception message, or "Unknown
 * error" when that message is null.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel

suspend fun reportCompressFailure(
    result: MethodChannel.Result,
    e: Exception,
) {
    result.success(
        hashMapOf(
            "isSuccessful" to false,
            "error" to (e.message ?: "Unknown error"),
        ),
    )
}
