package com.telvodor.video_compress_kit_android

/**
 * Thrown when a compression is cancelled.
 */
internal class CancellationException(message: String) : Exception(message)
