/*
 * Replies to the channel with a map marking the video job both unsuccessful and cancelled.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel

suspend fun reportVideoCancelled(result: MethodChannel.Result) {
    result.success(
        hashMapOf(
            "isSuccessful" to false,
            "isCancelled" to true,
        ),
    )
}
