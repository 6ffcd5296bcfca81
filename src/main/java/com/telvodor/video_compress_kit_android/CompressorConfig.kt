package com.telvodor.video_compress_kit_android

/**
 * Holder for compress options and per-call metadata
 * (output path, delete-origin flag).
 */
data class CompressorConfig(
    val qualityIndex: Int = 2,
    val bitrate: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: Int? = null,
    val includeAudio: Boolean = true,
    val deleteOrigin: Boolean = false,
    val outputPath: String? = null,
    // H264 encoder tuning.
    val h264Profile: Int? = null,
    val bitrateMode: Int? = null,
    val cqQuality: Int? = null,
    val colorStandard: Int? = null,
    // Emit `moov` at the front of the output file when true.
    val faststart: Boolean = false,
)
