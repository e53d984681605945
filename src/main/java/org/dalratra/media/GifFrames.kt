/*
 * Decodes GIF bytes into full-canvas ARGB bitmaps plus one shared frame delay, and strips a light
 * background matte from them. decode hands the bytes to a Parser whose read walks the block stream
 * with a single cursor. Each graphic control extension sets delay, disposal and transparency state
 * that the next image block consumes and then resets. Each image block is LZW-decoded, drawn onto
 * one persistent canvas, matte-cleared, copied into a possibly downscaled bitmap, and only then
 * disposed. The matte color is chosen once, from the first composited canvas, and reused for every
 * later frame.
 */
package org.dalratra.media

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt

// GIF decoder producing sticker frames. A near-white matte shared by all four
// corners of the first composited frame is flood-filled to transparency in
// every frame.
internal object GifFrames {
    /**
     * Needs at least 13 bytes: the 6-byte signature and version plus the 7-byte logical screen
     * descriptor, of which only the first three letters are checked. Any exception while parsing,
     * such as a read past the end of a truncated stream, makes the whole result null, so frames
     * already decoded are dropped too. A maxPixel of zero or less is treated as 1.
     */
    fun decode(data: ByteArray, maxPixel: Int): ChatStickerImage.Frames? {
        if (data.size < 13 || data[0] != 'G'.code.toByte() ||
            data[1] != 'I'.code.toByte() || data[2] != 'F'.code.toByte()
        ) {
            return null
        }
        return runCatching { Parser(data).read(maxPixel.coerceAtLeast(1)) }.getOrNull()
    }

    // Applies the matte removal to a single still image; returns whether a matte was found.
    fun clearStillMatte(pixels: IntArray, width: Int, height: Int): Boolean =
        Parser(ByteArray(0)).clearStill(pixels, width, height)

    /**
     * Holds a single read cursor over data; every read method advances pos, so reads must happen
     * in stream order.
     */
    private class Parser(private val data: ByteArray) {
        // Starts past the six signature and version bytes, at the logical screen width.
        private var pos = 6
        // delayCs, disposal and transparent are set by a graphic control extension and hold only
        // until the next image block, which resets them.
        private var delayCs = 0
        private var disposal = 0
        private var transparent = -1

        fun read(maxPixel: Int): ChatStickerImage.Frames? {
            val width = uint16()
            val height = uint16()
            if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) return null
            // Bit 7 flags a global color table of 2^(n+1) entries for the low three bits n, so n=7
            // gives 256; the next two bytes, background index and aspect ratio, are skipped.
            val packed = uint8()
            uint8()
            uint8()
            val global = if (packed and 0x80 != 0) colorTable(1 shl ((packed and 0x07) + 1)) else IntArray(0)
            // One canvas persists across frames so later frames draw over earlier ones; it starts
            // all zero, which is fully transparent.
            val canvas = IntArray(width * height)

            val results = ArrayList<Bitmap>()
            val frameDelaysCs = ArrayList<Int>()

            // Stops after MAX_FRAMES frames, at the end of data, or at any unrecognized introducer
            // byte, including the trailer.
            while (pos < data.size && results.size < MAX_FRAMES) {
                when (uint8()) {
                    0x21 -> {
                        // Graphic control extension: a size byte, flags, a little-endian delay,
                        // the transparent index and a terminator; disposal is bits 2 to 4 of the
                        // flags and bit 0 enables transparency. Other extensions are skipped by
                        // their sub-blocks.
                        if (uint8() == 0xF9) {
                            uint8()
                            val flags = uint8()
                            delayCs = uint16()
                            val index = uint8()
                            uint8()
                            disposal = (flags shr 2) and 0x07
                            transparent = if (flags and 0x01 != 0) index else -1
                        } else {
                            skipSubBlocks()
                        }
                    }
                    0x2C -> {
                        // A null from a bad frame size ends the loop but keeps the frames already
                        // decoded.
                        val frame = imageBlock(canvas, width, height, global, maxPixel) ?: break
                        results.add(frame)
                        // Delays of 0 or 1 centisecond are recorded as 10.
                        frameDelaysCs.add(if (delayCs > 1) delayCs else 10)
                        transparent = -1
                        disposal = 0
                        delayCs = 0
                    }
                    else -> break // 0x3B trailer or corrupt stream
                }
            }
            if (results.isEmpty()) return null

            // Most frequent frame delay, in centiseconds.
            val commonDelayCs = frameDelaysCs.groupingBy { it }.eachCount()
                .maxByOrNull { it.value }?.key ?: 10
            // Centiseconds become milliseconds and are clamped to 20..200; delays 5, 5, 8 give 5
            // cs and so 50 ms, while a most common delay of 30 cs gives 300, clamped to 200.
            return ChatStickerImage.Frames(results, (commonDelayCs * 10).coerceIn(20, 200))
        }

        private fun imageBlock(
            canvas: IntArray,
            width: Int,
            height: Int,
            global: IntArray,
            maxPixel: Int,
        ): Bitmap? {
            val fx = uint16(); val fy = uint16()
            val fw = uint16(); val fh = uint16()
            // Frame offsets are not checked against the canvas; blit drops pixels that fall
            // outside it.
            if (fw <= 0 || fh <= 0 || fw > MAX_SIDE || fh > MAX_SIDE) return null
            val packed = uint8()
            val local: IntArray
            // A local color table, flagged by bit 7, replaces the global one for this frame only;
            // bit 6 marks interlaced rows.
            val palette = if (packed and 0x80 != 0) {
                local = colorTable(1 shl ((packed and 0x07) + 1)); local
            } else global
            // The byte before the sub-blocks is the LZW minimum code size.
            val indices = decodeIndexed(uint8(), subBlockBytes(), fw * fh)

            // Snapshot only for disposal mode 3, which restores the canvas afterwards.
            val saved = if (disposal == 3) canvas.copyOf() else null
            blit(canvas, width, height, indices, palette, fx, fy, fw, fh, packed and 0x40 != 0)
            // Runs before clearing so the first frame's corners are read as drawn; once a check
            // has run, later calls return at once.
            rememberMatte(canvas, width, height)
            if (matte != 0) {
                clearMatte(canvas, width, height, matte)
            }
            val frame = frameBitmap(canvas, width, height, maxPixel)
            // Disposal applies only after the frame is consumed.
            when (disposal) {
                // Mode 2 clears only this frame's rectangle to transparent; mode 3 restores the
                // canvas as it was before this frame was drawn.
                2 -> clear(canvas, width, height, fx, fy, fw, fh)
                3 -> saved?.copyInto(canvas)
            }
            return frame
        }

        // Draws the frame's palette indices onto the canvas, skipping transparent
        // and out-of-palette indices and pixels outside the canvas.
        private fun blit(
            canvas: IntArray,
            width: Int,
            height: Int,
            indices: ByteArray,
            palette: IntArray,
            fx: Int,
            fy: Int,
            fw: Int,
            fh: Int,
            interlaced: Boolean,
        ) {
            // Without interlacing the p-th decoded row is simply row p of the frame.
            val rows = if (interlaced) interlacedRows(fh) else IntArray(fh) { it }
            var p = 0
            for (row in rows) {
                val y = fy + row
                for (column in 0 until fw) {
                    // Only reached when decodeIndexed returned an empty array, since otherwise it
                    // has exactly fw*fh entries.
                    if (p >= indices.size) return
                    val index = indices[p++].toInt() and 0xFF
                    if (index == transparent || index >= palette.size) continue
                    val x = fx + column
                    if (y in 0 until height && x in 0 until width) {
                        canvas[y * width + x] = palette[index]
                    }
                }
            }
        }

        // Maps decode order to row numbers using four passes with starts 0, 4, 2, 1 and steps 8,
        // 8, 4, 2; for height 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        private fun interlacedRows(height: Int): IntArray {
            val rows = IntArray(height)
            var index = 0
            for (start in intArrayOf(0, 4, 2, 1)) {
                val step = intArrayOf(8, 8, 4, 2)[intArrayOf(0, 4, 2, 1).indexOf(start)]
                var row = start
                while (row < height) {
                    rows[index++] = row
                    row += step
                    if (index == height) return rows
                }
            }
            return rows
        }

        // The matte is checked once, on the first composited canvas: all four
        // corners must share one non-transparent color with every channel >= 240.
        // Otherwise the matte stays 0 and frames are left unchanged.
        private var matteReady = false
        private var matte: Int = 0

        private fun rememberMatte(canvas: IntArray, width: Int, height: Int) {
            // Canvases narrower or shorter than 2 pixels get no matte and leave matteReady false.
            if (matteReady || width < 2 || height < 2) return
            matteReady = true
            val candidate = canvas[0]
            // Example: 0xFFF8F8F8 in all four corners qualifies; any channel below 240, a fully
            // transparent corner or differing corners do not.
            if (candidate ushr 24 == 0 ||
                canvas[width - 1] != candidate ||
                canvas[(height - 1) * width] != candidate ||
                canvas[canvas.size - 1] != candidate ||
                (candidate shr 16 and 0xFF) < 240 ||
                (candidate shr 8 and 0xFF) < 240 ||
                (candidate and 0xFF) < 240
            ) return
            matte = candidate
        }

        private fun clearMatte(canvas: IntArray, width: Int, height: Int, matte: Int) {
            val mr = (matte shr 16) and 0xFF
            val mg = (matte shr 8) and 0xFF
            val mb = matte and 0xFF

            // Flood fill: clear matte pixels connected to the border or to any
            // already-transparent pixel.
            val removed = BooleanArray(canvas.size)
            // Each index is pushed at most once thanks to removed, so canvas.size entries suffice;
            // cursor reads the array front to back, which makes the fill breadth-first.
            val stack = IntArray(canvas.size)
            var top = 0

            fun push(index: Int) {
                if (!removed[index] && canvas[index] == matte) {
                    removed[index] = true
                    canvas[index] = 0
                    stack[top++] = index
                }
            }

            // Seeds are matte pixels on the border or beside a pixel already 0, such as one left
            // transparent by a frame's transparent index.
            for (y in 0 until height) for (x in 0 until width) {
                val index = y * width + x
                if (canvas[index] == matte &&
                    (x == 0 || y == 0 || x == width - 1 || y == height - 1 ||
                        (x > 0 && canvas[index - 1] == 0) ||
                        (x + 1 < width && canvas[index + 1] == 0) ||
                        (y > 0 && canvas[index - width] == 0) ||
                        (y + 1 < height && canvas[index + width] == 0))
                ) push(index)
            }
            var cursor = 0
            while (cursor < top) {
                val index = stack[cursor++]
                val x = index % width
                val y = index / width
                if (x > 0) push(index - 1)
                if (x + 1 < width) push(index + 1)
                if (y > 0) push(index - width)
                if (y + 1 < height) push(index + width)
            }

            // Two passes clear edge pixels next to transparency whose color is
            // within 16 per channel of the matte.
            repeat(2) {
                // Hits are collected first and cleared after the scan, so each pass peels at most
                // one pixel layer and two passes reach two pixels deep. With matte F8F8F8, E9F0F8
                // differs by 15, 8, 0 and is cleared; E7F8F8 differs by 17 and stays.
                val rim = IntArray(canvas.size)
                var rimCount = 0
                for (y in 0 until height) for (x in 0 until width) {
                    val index = y * width + x
                    val pixel = canvas[index]
                    if (pixel == 0 ||
                        !((x > 0 && canvas[index - 1] == 0) ||
                            (x + 1 < width && canvas[index + 1] == 0) ||
                            (y > 0 && canvas[index - width] == 0) ||
                            (y + 1 < height && canvas[index + width] == 0))
                    ) continue
                    if (abs(((pixel shr 16) and 0xFF) - mr) <= 16 &&
                        abs(((pixel shr 8) and 0xFF) - mg) <= 16 &&
                        abs((pixel and 0xFF) - mb) <= 16
                    ) {
                        rim[rimCount++] = index
                    }
                }
                for (i in 0 until rimCount) canvas[rim[i]] = 0
            }
        }

        private fun clear(
            canvas: IntArray, width: Int, height: Int,
            fx: Int, fy: Int, fw: Int, fh: Int,
        ) {
            // The rectangle is clipped to the canvas.
            for (y in fy until fy + fh) if (y in 0 until height) {
                for (x in fx until fx + fw) if (x in 0 until width) {
                    canvas[y * width + x] = 0
                }
            }
        }

        private fun frameBitmap(canvas: IntArray, width: Int, height: Int, maxPixel: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888)
            // Only downscales, making the longer side maxPixel: 400x200 with maxPixel 128 gives
            // scale 0.32 and 128x64.
            if (maxOf(width, height) <= maxPixel) return bitmap
            val scale = maxPixel.toFloat() / maxOf(width, height)
            val scaled = Bitmap.createScaledBitmap(bitmap,
                maxOf(1, (width * scale).roundToInt()),
                maxOf(1, (height * scale).roundToInt()),
                true)
            // createScaledBitmap can return the same instance, which must not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle()
            }
            return scaled
        }

        // LZW decoder over the concatenated sub-block payload.
        private fun decodeIndexed(minCode: Int, bytes: ByteArray, pixels: Int): ByteArray {
            // For minCode 2, clear is 4, end is 5, new entries start at 6 and codes are 3 bits
            // wide until the table reaches 8. Output the stream never produces stays 0, which blit
            // draws as palette index 0.
            if (minCode !in 2..8 || pixels <= 0) return ByteArray(0)
            val clear = 1 shl minCode
            val end = clear + 1
            var codeSize = minCode + 1
            var available = clear + 2
            var old = -1
            var first = 0
            var mask = (1 shl codeSize) - 1
            val prefix = IntArray(MAX_CODES)
            val suffix = IntArray(MAX_CODES)
            val stack = IntArray(MAX_CODES + 1)
            // Root codes decode to themselves; prefix chains end at a root, which the current >
            // clear loop detects.
            for (code in 0 until clear) suffix[code] = code
            val out = ByteArray(pixels)
            var written = 0
            var source = 0
            var bitCount = 0
            var bitBuffer = 0
            var stackTop = 0
            while (written < pixels) {
                // Strings are pushed last pixel first, so popping the stack writes them in order.
                if (stackTop != 0) {
                    out[written++] = stack[--stackTop].toByte()
                    continue
                }
                while (bitCount < codeSize) {
                    if (source >= bytes.size) return out
                    // Bits are packed least significant first, so each new byte goes above the
                    // bits already buffered.
                    bitBuffer += (bytes[source++].toInt() and 0xFF) shl bitCount
                    bitCount += 8
                }
                val code = bitBuffer and mask
                bitBuffer = bitBuffer shr codeSize
                bitCount -= codeSize
                when {
                    code == clear -> { available = clear + 2; codeSize = minCode + 1; mask = (1 shl codeSize) - 1; old = -1 }
                    // The end code, a code beyond the next free entry, or a code past the table
                    // ends decoding with what was written.
                    code == end || code > available || code >= MAX_CODES -> return out
                    old == -1 -> { stack[stackTop++] = suffix[code]; first = suffix[code]; old = code }
                    else -> {
                        // When code equals available the entry is not yet defined: its string is
                        // the previous string plus that string's first index, so first is pushed
                        // and old is expanded.
                        var current = if (code < available) code else {
                            stack[stackTop++] = first; old
                        }
                        var guard = 0
                        while (current > clear && stackTop < MAX_CODES + 1) {
                            if (guard++ >= MAX_CODES) break
                            stack[stackTop++] = suffix[current]
                            current = prefix[current]
                        }
                        first = suffix[current]
                        if (stackTop < MAX_CODES + 1) stack[stackTop++] = first
                        // Width grows when the next free code reaches a power of two, so available
                        // 8 under a 3-bit mask moves to 4 bits, up to 12 bits.
                        if (available < MAX_CODES) {
                            prefix[available] = old; suffix[available] = first; available++
                            if ((available and mask) == 0 && available < MAX_CODES) {
                                codeSize++; mask = (1 shl codeSize) - 1
                            }
                        }
                        old = code
                    }
                }
            }
            return out
        }

        private fun subBlockBytes(): ByteArray {
            val collected = ByteArrayOutputStream()
            while (pos < data.size) {
                val length = uint8()
                if (length == 0) break
                // A block length running past the data is cut at the end instead of failing.
                val end = minOf(pos + length, data.size)
                collected.write(data, pos, end - pos)
                pos = end
            }
            return collected.toByteArray()
        }

        private fun skipSubBlocks() {
            while (pos < data.size) {
                val length = uint8()
                if (length == 0) break
                pos = minOf(pos + length, data.size)
            }
        }

        // Entries are RGB triples made fully opaque, so a palette color is never 0.
        private fun colorTable(count: Int) = IntArray(count) {
            val alpha = 0xFF000000.toInt()
            alpha or (uint8() shl 16) or (uint8() shl 8) or uint8()
        }

        private fun uint8(): Int {
            // Running past the data throws, which decode turns into a null result.
            if (pos >= data.size) throw IndexOutOfBoundsException()
            return data[pos++].toInt() and 0xFF
        }

        // GIF integers are little-endian.
        private fun uint16(): Int = uint8() or (uint8() shl 8)

        // Uses the same one-shot corner check as frames; when the corners don't qualify it returns
        // false and leaves pixels untouched.
        fun clearStill(pixels: IntArray, width: Int, height: Int): Boolean {
            rememberMatte(pixels, width, height)
            if (matte == 0) return false
            clearMatte(pixels, width, height, matte)
            return true
        }
    }

    /**
     * MAX_CODES is the size of a 12-bit LZW code table.
     */
    private const val MAX_FRAMES = 120
    private const val MAX_SIDE = 2048
    private const val MAX_CODES = 4096
}
