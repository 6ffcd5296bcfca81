package com.telvodor.video_compress_kit_android

/**
 * Thrown when moving the `moov` atom to the front of an MP4 file fails.
 */
internal class FastStartException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
