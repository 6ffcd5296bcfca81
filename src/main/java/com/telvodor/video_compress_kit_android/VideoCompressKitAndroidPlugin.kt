/*
 * Bridges Flutter method and event channels to Android video and image work. onAttachedToEngine
 * registers both channels, and onMethodCall then sends each call by name to a handler. Most
 * handlers check that the required arguments are present, launch the slow work on an IO coroutine
 * scope and answer the result on the main thread. Each video session is kept in a map while it
 * runs so that cancelCompression can reach it, and its progress is streamed through the single
 * event sink. Images pass through a bounds read, target sizing, subsampled decoding, exact scaling
 * and encoding, with an optional EXIF copy at the end.
 */
package com.telvodor.video_compress_kit_android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android implementation of the `video_compress_kit` Flutter plugin.
 *
 * Method channel: `com.telvodor.video_compress_kit`
 * Event channel: `com.telvodor.video_compress_kit/progress`
 */
class VideoCompressKitAndroidPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set in onAttachedToEngine; used to build compressors and to locate the cache directory for
     * image output.
     */
    internal lateinit var context: Context

    /** Active video compressions keyed by session ID. */
    private val compressors = ConcurrentHashMap<String, VideoCompressor>()

    /** Event sink for streaming progress updates to Dart. */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Uses the IO dispatcher for file and codec work; SupervisorJob keeps one failed job from
     * cancelling the others, and onDetachedFromEngine cancels them all.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        methodChannel = MethodChannel(
            binding.binaryMessenger,
            "com.telvodor.video_compress_kit"
        )
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(
            binding.binaryMessenger,
            "com.telvodor.video_compress_kit/progress"
        )
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Cancels every coroutine launched from scope, including running compressions; a cancelled
        // scope starts no new work.
        scope.cancel()
    }

    // --- StreamHandler (Event Channel) ---

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one listener is kept, so a new listen replaces the previous sink; progress events
        // are dropped while it is null.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // --- MethodCallHandler ---

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names get notImplemented; each handler answers its own result, most of
        // them later from a coroutine.
        when (call.method) {
            "compressVideo" -> handleCompressVideo(call, result)
            "compressImage" -> handleCompressImage(call, result)
            "getMediaInfo" -> handleGetMediaInfo(call, result)
            "getThumbnail" -> handleGetThumbnail(call, result)
            "cancelCompression" -> handleCancelCompression(call, result)
            else -> result.notImplemented()
        }
    }

    // --- Handlers ---

    private fun handleCompressVideo(call: MethodCall, result: MethodChannel.Result) {
        // result.error returns Unit, so returning it ends the handler right after it reports the
        // missing argument.
        val inputPath = call.argument<String>("path") ?: return result.error(
            "INVALID_ARGUMENT", "path is required", null
        )
        // sessionId keys the compressors map and tags each progress event, so Dart can cancel this
        // job and match its progress.
        val sessionId = call.argument<String>("sessionId") ?: return result.error(
            "INVALID_ARGUMENT", "sessionId is required", null
        )
        val deleteOrigin = call.argument<Boolean>("deleteOrigin") ?: false

        // When arguments are absent, the quality index defaults to 2, audio defaults to on and
        // faststart defaults to off; the other options stay null.
        val config = CompressorConfig(
            qualityIndex = call.argument<Int>("quality") ?: 2,
            bitrate = call.argument<Int>("bitrate"),
            width = call.argument<Int>("width"),
            height = call.argument<Int>("height"),
            frameRate = call.argument<Int>("frameRate"),
            includeAudio = call.argument<Boolean>("includeAudio") ?: true,
            deleteOrigin = deleteOrigin,
            outputPath = call.argument<String>("outputPath"),
            h264Profile = call.argument<Int>("h264Profile"),
            bitrateMode = call.argument<Int>("bitrateMode"),
            cqQuality = call.argument<Int>("cqQuality"),
            colorStandard = call.argument<Int>("colorStandard"),
            faststart = call.argument<Boolean>("faststart") ?: false,
        )

        scope.launch {
            try {
                val compressor = VideoCompressor(context)
                // The compressor is registered before compress starts, so cancelCompression can
                // reach it while the job runs.
                compressors[sessionId] = compressor

                // Progress callbacks may arrive off the main thread, so each one is posted to Main
                // before it touches the sink, and eventSink is read at the moment the post runs.
                val outputPath = compressor.compress(inputPath, config) { progress ->
                    scope.launch(Dispatchers.Main) {
                        eventSink?.success(
                            hashMapOf<String, Any>(
                                "sessionId" to sessionId,
                                "progress" to progress,
                            )
                        )
                    }
                }

                val outputFile = File(outputPath)
                val resultMap = hashMapOf<String, Any>(
                    "outputPath" to outputPath,
                    "isSuccessful" to true,
                    "isCancelled" to false,
                    "fileSize" to outputFile.length(),
                )

                // Delete original if requested
                if (deleteOrigin) {
                    // The input is deleted only after compress returns normally; the cancel and
                    // failure paths skip this step.
                    File(inputPath).delete()
                }

                withContext(Dispatchers.Main) { reportVideoResult(result, resultMap) }
            } catch (e: CancellationException) {
                // Cancellation is reported apart from other failures, so it has to be caught
                // before the general Exception clause.
                withContext(Dispatchers.Main) { reportVideoCancelled(result) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportCompressFailure(result, e) }
            } finally {
                // Runs on every exit path, so a finished, cancelled or failed session no longer
                // answers cancel requests.
                compressors.remove(sessionId)
            }
        }
    }

    private fun handleCompressImage(call: MethodCall, result: MethodChannel.Result) {
        val inputPath = call.argument<String>("path") ?: return result.error(
            "INVALID_ARGUMENT", "path is required", null
        )
        // Defaults are quality 80, format 0 and no EXIF copy; when maxWidth and maxHeight are both
        // null, the source size is kept.
        val quality = call.argument<Int>("quality") ?: 80
        val maxWidth = call.argument<Int>("maxWidth")
        val maxHeight = call.argument<Int>("maxHeight")
        val outputFormat = call.argument<Int>("format") ?: 0 // 0=jpeg, 1=png, 2=webp
        val keepExif = call.argument<Boolean>("keepExif") ?: false
        val outputPath = call.argument<String>("outputPath")

        scope.launch {
            try {
                // Read the source dimensions without allocating pixels
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(inputPath, bounds)

                // Target size comes from the source bounds read above and depends only on the
                // limits; the sample size is then chosen to reach it.
                val (targetW, targetH) = calculateTargetSize(
                    bounds.outWidth, bounds.outHeight, maxWidth, maxHeight
                )
                val decodeOptions = BitmapFactory.Options().apply {
                    // Power-of-two subsampling keeps the decode at least as large as the target.
                    // For example, 4000x3000 with a 1200x900 target gives 2 and decodes 2000x1500.
                    inSampleSize = calculateInSampleSize(
                        bounds.outWidth, bounds.outHeight, targetW, targetH
                    )
                }
                val decoded = BitmapFactory.decodeFile(inputPath, decodeOptions)
                // A null bitmap means the file could not be decoded; the helper switches to Main
                // itself, so no context change is needed here.
                if (decoded == null) {
                    reportImageDecodeFailure(result, inputPath)
                    return@launch
                }

                // Subsampling only reaches powers of two, so the 2000x1500 decode above still
                // needs this step to reach exactly 1200x900.
                val scaled = if (decoded.width != targetW || decoded.height != targetH) {
                    Bitmap.createScaledBitmap(decoded, targetW, targetH, true)
                } else {
                    decoded
                }

                // Any value other than 1 or 2 falls back to JPEG, which matches the jpg extension
                // chosen below, so the file name agrees with its encoding.
                val format = when (outputFormat) {
                    1 -> Bitmap.CompressFormat.PNG
                    2 -> Bitmap.CompressFormat.WEBP
                    else -> Bitmap.CompressFormat.JPEG
                }
                val extension = when (outputFormat) {
                    1 -> "png"
                    2 -> "webp"
                    else -> "jpg"
                }
                val outFile = if (outputPath != null) {
                    File(outputPath)
                } else {
                    // Without an output path, the file is written to the app cache directory under
                    // a name built from the current time.
                    File(context.cacheDir, "compressed_${System.currentTimeMillis()}.$extension")
                }
                // use closes the stream even if compress throws; PNG encoding ignores the quality
                // value.
                FileOutputStream(outFile).use { scaled.compress(format, quality, it) }

                // EXIF is copied only to JPEG output, and only after the file is fully written,
                // because copyExif rewrites the saved file.
                if (keepExif && format == Bitmap.CompressFormat.JPEG) {
                    copyExif(inputPath, outFile.absolutePath)
                }

                // Reports the scaled bitmap's size, which is the size that was encoded.
                reportImageCompressed(result, outFile, scaled.width, scaled.height)
            } catch (e: Exception) {
                // Any exception from decoding, writing or copying EXIF becomes a COMPRESSION_ERROR
                // reply carrying the exception message.
                withContext(Dispatchers.Main) {
                    result.error("COMPRESSION_ERROR", e.message, null)
                }
            }
        }
    }

    private fun handleGetMediaInfo(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path") ?: return result.error(
            "INVALID_ARGUMENT", "path is required", null
        )

        scope.launch {
            loadMediaInfo(path, result)
        }
    }

    private fun handleGetThumbnail(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path") ?: return result.error(
            "INVALID_ARGUMENT", "path is required", null
        )
        val quality = call.argument<Int>("quality") ?: 100
        val position = call.argument<Int>("position") ?: 0

        scope.launch {
            loadThumbnail(path, position, quality, result)
        }
    }

    private fun handleCancelCompression(call: MethodCall, result: MethodChannel.Result) {
        // A null sessionId cancels every active compression, and an unknown ID cancels nothing; in
        // both cases the call replies success with null at once.
        val sessionId = call.argument<String>("sessionId")
        if (sessionId != null) {
            compressors[sessionId]?.cancel()
        } else {
            compressors.values.forEach { it.cancel() }
        }
        result.success(null)
    }

    // --- Image Compression Helpers ---

    /** Calculates the sample size for BitmapFactory decoding. */
    internal fun calculateInSampleSize(
        width: Int,
        height: Int,
        reqWidth: Int,
        reqHeight: Int,
    ): Int {
        // Example: 4000x3000 with a 1000x750 request. The halves are 2000x1500. Doubling while
        // both halves divided by inSampleSize stay at or above the request gives 1, 2, 4, so the
        // result is 4, which decodes to 1000x750.
        var inSampleSize = 1
        // When neither side exceeds the request, the sample size stays 1.
        if (height > reqHeight || width > reqWidth) {
            val halfH = height / 2
            val halfW = width / 2
            // Both halves must still meet the request after dividing, so the decoded size never
            // drops below the target.
            while (halfH / inSampleSize >= reqHeight && halfW / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /** Calculates target dimensions that fit within [maxW] x [maxH]. */
    internal fun calculateTargetSize(
        width: Int,
        height: Int,
        maxW: Int?,
        maxH: Int?,
    ): Pair<Int, Int> {
        // With no limits at all, the source size is returned unchanged.
        if (maxW == null && maxH == null) return Pair(width, height)
        // Each side scales only when it exceeds its limit, so an image is never enlarged.
        val scaleW = if (maxW != null && width > maxW) maxW.toDouble() / width else 1.0
        val scaleH = if (maxH != null && height > maxH) maxH.toDouble() / height else 1.0
        // The smaller factor wins, so both limits hold and the aspect ratio is kept. For example,
        // 4000x3000 with both limits at 1000 gives 0.25 against 0.333, so the result is 1000x750.
        val scale = min(scaleW, scaleH)
        // toInt truncates, and the floor of 1 stops a thin side from collapsing to zero. For
        // example, 5000x1 with maxW 1000 scales the height to 0.2, which truncates to 0 and then
        // becomes 1.
        return Pair(
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
        )
    }

    /** Copies EXIF from source to destination JPEG. */
    internal fun copyExif(srcPath: String, dstPath: String) {
        val src = ExifInterface(srcPath)
        // The destination must already be a written JPEG, since saveAttributes below rewrites it
        // with the copied tags.
        val dst = ExifInterface(dstPath)
        val attrs = listOf(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_APERTURE_VALUE,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FLASH,
        )
        for (tag in attrs) {
            // Tags missing from the source are skipped, which leaves the destination's value for
            // those tags untouched.
            src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
        }
        dst.saveAttributes()
    }
}
