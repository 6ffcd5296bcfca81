/*
 * Passes a caller-built video result map unchanged to the channel reply.
 */
package com.telvodor.video_compress_kit_android

import io.flutter.plugin.common.MethodChannel

suspend fun reportVideoResult(
    result: MethodChannel.Result,
    map: HashMap<String, Any>,
) {
    result.success(map)
}
