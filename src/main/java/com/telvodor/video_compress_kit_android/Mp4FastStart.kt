package com.telvodor.video_compress_kit_android

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Native Kotlin implementation of MP4 `faststart` (moov atom relocation).
 *
 * Walks the MP4 box structure, relocates the `moov` atom to before `mdat`,
 * and patches chunk offset tables (`stco`/`co64`) to reflect the new layout.
 */
object Mp4FastStart {

    // Box type constants
    private const val TYPE_FTYP = 0x66747970 // 'ftyp'
    private const val TYPE_MOOV = 0x6D6F6F76 // 'moov'
    private const val TYPE_MDAT = 0x6D646174 // 'mdat'
    private const val TYPE_FREE = 0x66726565 // 'free'
    private const val TYPE_SKIP = 0x736B6970 // 'skip'
    private const val TYPE_WIDE = 0x77696465 // 'wide'
    private const val TYPE_STCO = 0x7374636F // 'stco'
    private const val TYPE_CO64 = 0x636F3634 // 'co64'

    private const val BOX_HEADER_SIZE = 8
    private const val EXTENDED_BOX_HEADER_SIZE = 16

    private data class Box(val offset: Long, val totalSize: Long, val type: Int)

    /**
     * Process [filePath] for fast-start: relocate moov before mdat.
     *
     * For the common encoder layout (ftyp + mdat + moov), this re-writes
     * the file as ftyp + moov + mdat with patched chunk offsets.
     *
     * If moov already precedes mdat, returns `false` (no-op).
     * On error, throws an exception; a partial temp file from the write stage is removed, and a
     * complete one is kept if copying it over the original failed.
     */
    fun process(filePath: String): Boolean {
        val inputFile = File(filePath)
        if (!inputFile.exists()) {
            throw FastStartException("File does not exist: $filePath")
        }

        // --- Scan top-level boxes ---
        val boxes = parseTopLevelBoxes(inputFile)

        /**
         * Only the first box of each type is used. Any further boxes are still copied by the loop
         * below.
         */
        val ftyp = boxes.firstOrNull { it.type == TYPE_FTYP }
        val moov = boxes.firstOrNull { it.type == TYPE_MOOV }
        val mdat = boxes.firstOrNull { it.type == TYPE_MDAT }

        if (moov == null) {
            throw FastStartException("No moov atom found in $filePath")
        }
        if (mdat == null) {
            throw FastStartException("No mdat atom found in $filePath")
        }

        // Already faststarted if moov comes before mdat
        if (moov.offset < mdat.offset) {
            return false
        }

        // --- Read moov box into memory ---
        if (moov.totalSize > Int.MAX_VALUE) {
            throw FastStartException("moov atom too large: ${moov.totalSize} bytes")
        }
        val moovData = ByteArray(moov.totalSize.toInt())
        FileInputStream(inputFile).use { fis ->
            fis.channel.position(moov.offset)
            val bytesRead = fis.read(moovData)
            // A single read is expected to fill the array. A short read is treated as an error
            // rather than retried.
            if (bytesRead != moov.totalSize.toInt()) {
                throw FastStartException(
                    "Could not read entire moov atom (expected ${moov.totalSize.toInt()}, got $bytesRead)"
                )
            }
        }

        // --- Patch chunk offset tables ---
        patchChunkOffsets(moovData, moov.totalSize)

        // --- Write output to temp file ---
        val tempFile = File(inputFile.parent, ".faststart_${inputFile.name}")
        var overwritingOriginal = false
        try {
            FileOutputStream(tempFile).use { fos ->
                val outChannel = fos.channel

                FileInputStream(inputFile).use { fis ->
                    val inChannel = fis.channel

                    // Write ftyp box first (if present)
                    if (ftyp != null) {
                        inChannel.position(ftyp.offset)
                        transferExact(inChannel, outChannel, ftyp.totalSize)
                    }

                    // Write patched moov box
                    fos.write(moovData)

                    // Write all other boxes (everything except ftyp and moov)
                    for (box in boxes) {
                        // The remaining boxes are copied in their original file order, so mdat
                        // follows moov immediately.
                        if (box.type == TYPE_FTYP || box.type == TYPE_MOOV) continue
                        inChannel.position(box.offset)
                        transferExact(inChannel, outChannel, box.totalSize)
                    }
                }
            }

            // --- Replace original file ---
            if (!tempFile.renameTo(inputFile)) {
                // renameTo failed — fall back to copy+delete
                overwritingOriginal = true
                tempFile.copyTo(inputFile, overwrite = true)
                tempFile.delete()
            }

            return true
        } catch (e: Exception) {
            // Before the copy over the original starts, the original is intact and the temp file
            // can go. Once it has started, the complete temp file is the only whole copy: keep it.
            if (!overwritingOriginal) tempFile.delete()
            throw FastStartException(
                "Failed to write faststarted file: ${e.message}" +
                    if (overwritingOriginal) "; the complete file is kept at ${tempFile.path}" else "",
                e
            )
        }
    }

    /**
     * Read top-level boxes sequentially from an MP4 file.
     */
    private fun parseTopLevelBoxes(file: File): List<Box> {
        val boxes = mutableListOf<Box>()
        val fileSize = file.length()
        var pos = 0L

        FileInputStream(file).use { fis ->
            val channel = fis.channel
            // The buffer has room for a 16-byte extended header, but each read is limited to 8
            // bytes.
            val headerBuf = ByteBuffer.allocate(EXTENDED_BOX_HEADER_SIZE)
            headerBuf.order(ByteOrder.BIG_ENDIAN)

            while (pos < fileSize) {
                channel.position(pos)
                headerBuf.clear()
                headerBuf.limit(BOX_HEADER_SIZE)

                val bytesRead = channel.read(headerBuf)
                // Fewer than 8 trailing bytes cannot form a box and are ignored.
                if (bytesRead < BOX_HEADER_SIZE) break

                headerBuf.flip()
                // Box sizes are unsigned 32-bit, so they are masked into a Long to avoid negative
                // values for sizes of 2 GiB and above.
                var boxSize = headerBuf.int.toLong() and 0xFFFFFFFFL
                val boxType = headerBuf.int

                // Handle extended size (size == 1 means 64-bit size follows)
                if (boxSize == 1L) {
                    headerBuf.clear()
                    // Clearing reuses bytes 0..7 for the 64-bit size that follows the type field.
                    headerBuf.limit(BOX_HEADER_SIZE) // read 8 more bytes for 64-bit size
                    if (channel.read(headerBuf) < BOX_HEADER_SIZE) {
                        throw FastStartException(
                            "Truncated extended box header at offset $pos (type: ${typeToString(boxType)})"
                        )
                    }
                    headerBuf.flip()
                    boxSize = headerBuf.long
                } else if (boxSize == 0L) {
                    // Box extends to end of file
                    boxSize = fileSize - pos
                }

                // A size under 8, including a negative 64-bit size, would move pos backwards or
                // not at all and never end the loop.
                if (boxSize < BOX_HEADER_SIZE) {
                    throw FastStartException(
                        "Invalid box size $boxSize at offset $pos (type: ${typeToString(boxType)})"
                    )
                }
                if (boxSize > fileSize - pos) {
                    throw FastStartException(
                        "Box size $boxSize at offset $pos exceeds file size $fileSize (type: ${typeToString(boxType)})"
                    )
                }

                boxes.add(Box(offset = pos, totalSize = boxSize, type = boxType))
                pos += boxSize
            }
        }

        return boxes
    }

    /**
     * Walk the moov box tree and patch all chunk offset entries by [delta].
     * moov is a self-contained atom — writing it before mdat doesn't change
     * its internal size. Only the stco/co64 values need updating.
     */
    private fun patchChunkOffsets(moovData: ByteArray, delta: Long) {
        // The walk starts after moov's own header, which is 8 or 16 bytes, so moov itself is not
        // treated as a child.
        val buf = ByteBuffer.wrap(moovData)
        buf.order(ByteOrder.BIG_ENDIAN)

        walkAndPatch(buf, start = boxContentStart(buf, 0),
            end = moovData.size, delta = delta)
    }

    /**
     * Returns the position where a box's content starts (after its header).
     */
    private fun boxContentStart(buf: ByteBuffer, boxStart: Int): Int {
        val savedPosition = buf.position()
        buf.position(boxStart)
        val rawSize = buf.int.toLong() and 0xFFFFFFFFL
        buf.position(savedPosition) // restore previous position

        return if (rawSize == 1L) {
            // Extended size: header is 16 bytes
            boxStart + EXTENDED_BOX_HEADER_SIZE
        } else {
            boxStart + BOX_HEADER_SIZE
        }
    }

    /**
     * Recursively walk boxes in [start..end) looking for stco/co64 to patch.
     */
    private fun walkAndPatch(buf: ByteBuffer, start: Int, end: Int, delta: Long) {
        var pos = start

        while (pos + BOX_HEADER_SIZE <= end) {
            buf.position(pos)
            var boxSize = buf.int.toLong() and 0xFFFFFFFFL
            val boxType = buf.int

            // Determine header size and content start
            var headerSize = BOX_HEADER_SIZE.toLong()
            // A 64-bit size is only read when all 16 header bytes fit. Otherwise size 1 falls
            // through and the walk stops at the check below.
            if (boxSize == 1L && pos + EXTENDED_BOX_HEADER_SIZE <= end) {
                boxSize = buf.long
                headerSize = EXTENDED_BOX_HEADER_SIZE.toLong()
            } else if (boxSize == 0L) {
                boxSize = (end - pos).toLong()
            }

            // A size below 8 would stop the position from advancing. The walk ends here instead of
            // looping or throwing.
            if (boxSize < BOX_HEADER_SIZE) break

            val contentStart = (pos + headerSize).toInt()
            // Clamping to the parent's end keeps a malformed child from reading beyond its
            // container.
            val boxEnd = minOf(pos + boxSize, end.toLong()).toInt()

            when (boxType) {
                TYPE_STCO -> patchStco(buf, contentStart, delta)
                TYPE_CO64 -> patchCo64(buf, contentStart, delta)
                else -> {
                    // Recurse into container boxes that might hold stco/co64
                    if (isContainerBox(boxType)) {
                        walkAndPatch(buf, contentStart, boxEnd, delta)
                    }
                }
            }

            pos = boxEnd
        }
    }

    private fun patchStco(buf: ByteBuffer, contentStart: Int, delta: Long) {
        // The box content must hold at least the version/flags word and the 32-bit entry count.
        if (contentStart.toLong() + 8 > buf.limit()) {
            throw FastStartException("Truncated stco box at offset $contentStart")
        }
        buf.position(contentStart + 4) // skip version(1) + flags(3)
        val entryCount = buf.int.toLong() and 0xFFFFFFFFL
        // The count is checked against the bytes left in the whole moov buffer, so a corrupt count
        // cannot read past the array.
        if (entryCount > buf.remaining() / 4L) {
            throw FastStartException("stco entry count $entryCount exceeds box data")
        }

        for (i in 0 until entryCount) {
            val valuePos = buf.position()
            val oldValue = buf.int.toLong() and 0xFFFFFFFFL // unsigned read
            val newValue = oldValue + delta
            // Values past 32 bits cannot be stored in stco, so this throws instead of silently
            // wrapping. For example, 0xFFFFF000 plus 0x2000 gives 0x100001000.
            if (newValue > 0xFFFFFFFFL) {
                throw FastStartException(
                    "stco offset overflow: $newValue exceeds 32-bit range. " +
                        "File may be too large for faststart with stco (needs co64)."
                )
            }
            // Rewind so the new value overwrites the old one in place. putInt then leaves the
            // position on the next entry.
            buf.position(valuePos)
            buf.putInt(newValue.toInt())
        }
    }

    private fun patchCo64(buf: ByteBuffer, contentStart: Int, delta: Long) {
        if (contentStart.toLong() + 8 > buf.limit()) {
            throw FastStartException("Truncated co64 box at offset $contentStart")
        }
        buf.position(contentStart + 4) // skip version(1) + flags(3)
        val entryCount = buf.int.toLong() and 0xFFFFFFFFL
        if (entryCount > buf.remaining() / 8L) {
            throw FastStartException("co64 entry count $entryCount exceeds box data")
        }

        for (i in 0 until entryCount) {
            val valuePos = buf.position()
            val oldValue = buf.long
            buf.position(valuePos)
            buf.putLong(oldValue + delta)
        }
    }

    /**
     * Transfer exactly [count] bytes from [src] to [dst] using the file channel.
     */
    private fun transferExact(src: FileChannel, dst: FileChannel, count: Long) {
        var remaining = count
        var position = src.position()

        while (remaining > 0) {
            // transferTo may move fewer bytes than asked and leaves src's position unchanged, so
            // the loop tracks the position itself and the final position is set explicitly.
            val transferred = src.transferTo(position, remaining, dst)
            // A zero-byte transfer would otherwise loop forever on a truncated source.
            if (transferred <= 0) {
                throw FastStartException(
                    "Transfer stalled at position $position (remaining: $remaining)"
                )
            }
            position += transferred
            remaining -= transferred
        }

        // Advance src position
        src.position(position)
    }

    /**
     * Convert a 4-byte MP4 box type to a readable string for error messages.
     */
    private fun typeToString(type: Int): String {
        // Box types are stored big-endian, so the high byte is the first character.
        val bytes = byteArrayOf(
            ((type shr 24) and 0xFF).toByte(),
            ((type shr 16) and 0xFF).toByte(),
            ((type shr 8) and 0xFF).toByte(),
            (type and 0xFF).toByte()
        )
        return String(bytes, Charsets.US_ASCII)
    }

    /**
     * Check if a box type is a container that might hold stco/co64.
     */
    private fun isContainerBox(type: Int): Boolean = when (type) {
        TYPE_MOOV,
        0x7472616B, // 'trak'
        0x6D646961, // 'mdia'
        0x6D696E66, // 'minf'
        0x7374626C, // 'stbl'
        0x75647461, // 'udta'
        0x6D657461, // 'meta'
        0x65647473, // 'edts'
        0x72656620, // 'ref '
        0x69707270, // 'iprp'
        0x64696E66  // 'dinf'
            -> true
        else -> false
    }
}
