package com.telvodor.video_compress_kit_android

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Transcodes the first video track of a file to H.264 in MPEG-4, scaled to the configured size,
 * and copies the first audio track as it is. Frames pass as planar YUV 4:2:0 in ByteBuffer mode.
 */
class VideoCompressor(private val context: Context) {

    @Volatile
    private var cancelled = false

    /** Makes a running [compress] stop at its next buffer. */
    fun cancel() {
        cancelled = true
    }

    /** Returns the output path. [onProgress] gets percent 0.0–100.0. */
    fun compress(inputPath: String, config: CompressorConfig, onProgress: (Double) -> Unit): String {
        val output = config.outputPath?.let(::File)
            ?: File(context.cacheDir, "vck_video_${System.currentTimeMillis()}.mp4")
        output.parentFile?.mkdirs()
        val videoExtractor = MediaExtractor()
        var audioExtractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        try {
            videoExtractor.setDataSource(inputPath)
            val videoTrack = findTrack(videoExtractor, "video/")
                ?: throw IllegalArgumentException("No video track in $inputPath")
            videoExtractor.selectTrack(videoTrack)
            val source = videoExtractor.getTrackFormat(videoTrack)
            val srcW = source.getInteger(MediaFormat.KEY_WIDTH)
            val srcH = source.getInteger(MediaFormat.KEY_HEIGHT)
            val (outW, outH) = outputSize(srcW, srcH, config)
            val frameRate = config.frameRate ?: source.intOrNull(MediaFormat.KEY_FRAME_RATE) ?: 30
            val durationUs = source.longOrNull(MediaFormat.KEY_DURATION) ?: 0L

            var audioFormat: MediaFormat? = null
            if (config.includeAudio) {
                val extractor = MediaExtractor().also { audioExtractor = it }
                extractor.setDataSource(inputPath)
                audioFormat = findTrack(extractor, "audio/")?.let { extractor.selectTrack(it); extractor.getTrackFormat(it) }
            }

            source.setInteger(MediaFormat.KEY_COLOR_FORMAT, YUV420_PLANAR)
            decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(source, null, null, 0)
                start()
            }
            val target = MediaFormat.createVideoFormat(AVC, outW, outH).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, YUV420_PLANAR)
                setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate ?: (outW * outH * frameRate / 5))
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                config.h264Profile?.let { setInteger(MediaFormat.KEY_PROFILE, it) }
                config.bitrateMode?.let { setInteger(MediaFormat.KEY_BITRATE_MODE, it) }
                config.cqQuality?.let { setInteger(MediaFormat.KEY_QUALITY, it) }
                config.colorStandard?.let { setInteger(MediaFormat.KEY_COLOR_STANDARD, it) }
            }
            encoder = MediaCodec.createEncoderByType(AVC).apply {
                configure(target, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            val mux = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            source.intOrNull(MediaFormat.KEY_ROTATION)?.let { mux.setOrientationHint(it) }

            var videoOut = -1
            var audioOut = -1
            val info = MediaCodec.BufferInfo()
            // Writes what the encoder has ready; with [untilEnd] it waits for its end of stream. It
            // has its own BufferInfo, as it runs while a decoded frame's info is still in use.
            val encoded = MediaCodec.BufferInfo()
            fun drainEncoder(untilEnd: Boolean) {
                while (true) {
                    checkCancelled()
                    val index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US)
                    when {
                        index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEnd) return
                        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            videoOut = mux.addTrack(encoder.outputFormat)
                            audioFormat?.let { audioOut = mux.addTrack(it) }
                            mux.start()
                            muxerStarted = true
                        }
                        index >= 0 -> {
                            val isConfig = encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            if (encoded.size > 0 && !isConfig) {
                                mux.writeSampleData(videoOut, encoder.getOutputBuffer(index)!!, encoded)
                                if (durationUs > 0) {
                                    onProgress((encoded.presentationTimeUs * 100.0 / durationUs).coerceIn(0.0, 100.0))
                                }
                            }
                            encoder.releaseOutputBuffer(index, false)
                            if (encoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                        }
                    }
                }
            }
            fun encoderInput(): Int {
                while (true) {
                    val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) return index
                    drainEncoder(false)
                }
            }

            var inputDone = false
            var decodeDone = false
            while (!decodeDone) {
                checkCancelled()
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = videoExtractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoExtractor.sampleTime, 0)
                            videoExtractor.advance()
                        }
                    }
                }
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index < 0) continue
                val frame = decoder.getOutputBuffer(index)!!
                decodeDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                if (info.size > 0) {
                    val into = encoderInput()
                    val buffer = encoder.getInputBuffer(into)!!
                    buffer.clear()
                    scaleYuv420(frame, info.offset, srcW, srcH, buffer, outW, outH)
                    encoder.queueInputBuffer(into, 0, buffer.position(), info.presentationTimeUs, 0)
                }
                decoder.releaseOutputBuffer(index, false)
                drainEncoder(false)
            }
            encoder.queueInputBuffer(encoderInput(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drainEncoder(true)

            audioFormat?.let { copyAudio(audioExtractor!!, mux, audioOut, it) }
            mux.stop()
            muxerStarted = false
            if (config.faststart) Mp4FastStart.process(output.path)
            onProgress(100.0)
            return output.path
        } catch (e: Exception) {
            output.delete()
            throw e
        } finally {
            videoExtractor.release()
            audioExtractor?.release()
            decoder?.let { runCatching { it.stop() }; it.release() }
            encoder?.let { runCatching { it.stop() }; it.release() }
            muxer?.let { if (muxerStarted) runCatching { it.stop() }; it.release() }
        }
    }

    private fun copyAudio(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, format: MediaFormat) {
        val buffer = ByteBuffer.allocate(format.intOrNull(MediaFormat.KEY_MAX_INPUT_SIZE) ?: AUDIO_BUFFER)
        val info = MediaCodec.BufferInfo()
        while (true) {
            checkCancelled()
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) return
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    private fun checkCancelled() {
        if (cancelled) throw CancellationException("Compression cancelled")
    }

    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    private fun outputSize(srcW: Int, srcH: Int, config: CompressorConfig): Pair<Int, Int> {
        val (w, h) = when {
            config.width != null && config.height != null -> config.width to config.height
            config.width != null -> config.width to srcH * config.width / srcW
            config.height != null -> srcW * config.height / srcH to config.height
            else -> {
                val longer = max(srcW, srcH)
                val cap = when (config.qualityIndex) {
                    0 -> 640
                    1 -> 960
                    2 -> 1280
                    else -> longer
                }
                val scale = min(1.0, cap.toDouble() / longer)
                (srcW * scale).toInt() to (srcH * scale).toInt()
            }
        }
        return (w / 2 * 2).coerceAtLeast(2) to (h / 2 * 2).coerceAtLeast(2)
    }

    /** Nearest-neighbour scale of one planar YUV 4:2:0 frame (Y, then U, then V) into [dst]. */
    private fun scaleYuv420(src: ByteBuffer, offset: Int, sw: Int, sh: Int, dst: ByteBuffer, dw: Int, dh: Int) {
        var plane = offset
        for (div in intArrayOf(1, 2, 2)) {
            val spw = sw / div
            val sph = sh / div
            val dpw = dw / div
            val dph = dh / div
            for (y in 0 until dph) {
                val row = plane + (y * sph / dph) * spw
                for (x in 0 until dpw) dst.put(src.get(row + x * spw / dpw))
            }
            plane += spw * sph
        }
    }

    private fun MediaFormat.intOrNull(key: String) = if (containsKey(key)) getInteger(key) else null

    private fun MediaFormat.longOrNull(key: String) = if (containsKey(key)) getLong(key) else null

    private companion object {
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
        @Suppress("DEPRECATION")
        const val YUV420_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        const val TIMEOUT_US = 10_000L
        const val AUDIO_BUFFER = 256 * 1024
    }
}
