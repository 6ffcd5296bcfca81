/*
 * Shrinks and re-encodes an image file on the IO dispatcher. It reads the bounds, decodes with a
 * sample size, scales to optional limits, and writes JPEG, PNG or WEBP to the given path or a
 * cache file. The plugin supplies the sizes, the context and EXIF copying. Each exit, exceptions
 * included, reports through a helper run on the main dispatcher.
 */
package com.telvodor.video_compress_kit_android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun compressImage(
        path: String,
        maxWidth: Int?,
        maxHeight: Int?,
        plugin: VideoCompressKitAndroidPlugin,
        formatIndex: Int,
        outputPath: String?,
        keepExif: Boolean,
        result: MethodChannel.Result,
        quality: Int,
) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Read only the image bounds first to choose a sample size.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            val srcWidth = options.outWidth
            val srcHeight = options.outHeight

            // Unreadable or non-image files leave the bounds non-positive, so they are reported
            // before a full decode.
            if (srcWidth <= 0 || srcHeight <= 0) {
                withContext(Dispatchers.Main) { reportImageDecodeFailure(result, path) }
                return@launch
            }

            // A null limit leaves that side unconstrained: with maxWidth null and a
            // 4000-pixel-wide source, reqWidth is 4000.
            val reqWidth = maxWidth ?: srcWidth
            val reqHeight = maxHeight ?: srcHeight
            options.inSampleSize =
                    plugin.calculateInSampleSize(srcWidth, srcHeight, reqWidth, reqHeight)
            options.inJustDecodeBounds = false

            val bitmap = BitmapFactory.decodeFile(path, options)
            if (bitmap == null) {
                withContext(Dispatchers.Main) { reportUndecodedBitmap(result, path) }
                return@launch
            }

            // Uses the decoded, already sampled size, since sampling may have shrunk the bitmap
            // below the source bounds.
            val (targetWidth, targetHeight) =
                    plugin.calculateTargetSize(bitmap.width, bitmap.height, maxWidth, maxHeight)

            val scaledBitmap =
                    if (targetWidth != bitmap.width || targetHeight != bitmap.height) {
                        val scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                        // createScaledBitmap can hand back the same instance, which must not be
                        // recycled while it is still in use.
                        if (scaled != bitmap) {
                            bitmap.recycle()
                        }
                        scaled
                    } else {
                        bitmap
                    }

            // Any index other than 1 or 2 means JPEG, and the extension below follows the same
            // mapping.
            val format =
                    when (formatIndex) {
                        1 -> Bitmap.CompressFormat.PNG
                        2 -> Bitmap.CompressFormat.WEBP
                        else -> Bitmap.CompressFormat.JPEG
                    }
            val extension =
                    when (formatIndex) {
                        1 -> "png"
                        2 -> "webp"
                        else -> "jpg"
                    }
            val outputFile =
                    if (outputPath != null) {
                        File(outputPath)
                    } else {
                        File(plugin.context.cacheDir, "vck_img_${System.currentTimeMillis()}.$extension")
                    }
            outputFile.parentFile?.mkdirs()
            FileOutputStream(outputFile).use { out ->
                scaledBitmap.compress(format, quality, out)
            }
            scaledBitmap.recycle()

            // EXIF is copied only when formatIndex is exactly 0, and copy errors are swallowed so
            // the written file is still reported.
            if (keepExif && formatIndex == 0) {
                try {
                    plugin.copyExif(path, outputFile.absolutePath)
                } catch (e: Exception) {
                }
            }

            withContext(Dispatchers.Main) {
                reportImageCompressed(result, outputFile, targetWidth, targetHeight)
            }
        } catch (e: Exception) {
            // Any exception from decoding, scaling or writing becomes a failure report rather than
            // escaping the coroutine.
            withContext(Dispatchers.Main) { reportCompressFailure(result, e) }
        }
    }
}
