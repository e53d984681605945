/*
 * Turns UTF-8 text into a QR code bitmap of versions 1 to 6, using byte mode. encode picks the
 * smallest version whose data capacity fits, then packs the bits into data codewords and splits
 * them into blocks. It adds Reed-Solomon error correction, computed over GF(256) with the shared
 * exp/log tables, and interleaves the blocks. It then draws the matrix once per mask, keeps the
 * one with the lowest penalty and scales it into a bitmap with a white four-module border. The
 * init block fills the tables when the object is first used, so they are ready before any field
 * arithmetic.
 */
package org.dalratra.inbox

import android.graphics.Bitmap

object QrBitmap {

	/**
	 * Antilog table of powers of 2 in GF(256); entries 255 to 511 repeat the first cycle, so mul
	 * can index log[a] + log[b] (at most 508) without reducing mod 255.
	 */
	private val exp = IntArray(512)
	private val log = IntArray(256)

	// Per version: data codewords, ECC codewords per block, block count, remainder bits.
	private val versions = arrayOf(
		intArrayOf(16, 10, 1, 0),
		intArrayOf(28, 16, 1, 7),
		intArrayOf(44, 26, 1, 7),
		intArrayOf(64, 18, 2, 7),
		intArrayOf(86, 24, 2, 7),
		intArrayOf(108, 16, 4, 7)
	)

	/**
	 * Alignment pattern center coordinates per version; version 1 has none, and with two
	 * coordinates only the (last, last) center survives the corner skip in draw.
	 */
	private val alignment = arrayOf(
		intArrayOf(),
		intArrayOf(6, 18),
		intArrayOf(6, 22),
		intArrayOf(6, 26),
		intArrayOf(6, 30),
		intArrayOf(6, 34)
	)

	init {
		var value = 1
		var i = 0
		while (i < 255) {
			exp[i] = value
			log[value] = i
			// Doubles the field element; on overflow past 8 bits, xor with 0x11d reduces it, e.g.
			// 0x80 doubles to 0x100 and becomes 0x1d, so exp[8] = 0x1d.
			value = value shl 1
			if (value and 0x100 != 0) {
				value = value xor 0x11d
			}
			i++
		}
		i = 255
		while (i < 512) {
			exp[i] = exp[i - 255]
			i++
		}
	}

	fun encode(text: String, module: Int = 8): Bitmap {
		val data = text.toByteArray(Charsets.UTF_8)
		// Example: a 10-byte string needs 4 + 8 + 80 = 92 bits, within version 1's 16 × 8 = 128,
		// so version 1 is chosen; more than 106 bytes exceeds version 6 and throws.
		val version = (1..6).firstOrNull { candidate ->
			versions[candidate - 1][0] * 8 >= bitsNeeded(data.size)
		} ?: throw IllegalArgumentException("Слишком длинный код")

		val params = versions[version - 1]
		// Side length in modules: 21 for version 1 up to 41 for version 6.
		val size = 17 + version * 4
		val data_codewords = params[0]

		val dataDitWords = bitsToBytes(encodeBits(data, data_codewords * 8), data_codewords)
		val dataBlocks = params[2]
		val eccPerBlock = params[1]
		// Every table entry divides evenly, e.g. version 4 gives two blocks of 32 data codewords
		// with 18 ECC codewords each.
		val dataPerBlock = data_codewords / dataBlocks
		val generator = generator(eccPerBlock)
		val blocks = Array(dataBlocks) { index ->
			dataDitWords.copyOfRange(index * dataPerBlock, (index + 1) * dataPerBlock)
		}
		val eccBlocks = Array(dataBlocks) { index -> remainder(blocks[index], generator) }

		val codewords = ArrayList<Int>(data_codewords + eccPerBlock * dataBlocks)
		// Interleaves the i-th codeword of every block in turn, first all data and then all ECC,
		// which is the order draw places them in.
		for (i in 0 until dataPerBlock) for (block in blocks) codewords.add(block[i].toInt())
		for (i in 0 until eccPerBlock) for (block in eccBlocks) codewords.add(block[i].toInt())

		var bestMask = 0
		var bestPenalty = Int.MAX_VALUE
		var bestMatrix: BooleanArray? = null
		// Strict < keeps the lowest-numbered mask on ties.
		for (mask in 0 until 8) {
			val matrix = draw(size, codewords, params[3], mask, version)
			val penalty = penalty(matrix, size)
			if (penalty < bestPenalty) {
				bestPenalty = penalty
				bestMask = mask
				bestMatrix = matrix
			}
		}
		val modules = bestMatrix ?: draw(size, codewords, params[3], bestMask, version)
		val border = 4
		// Example: version 1 with the default 8-pixel module gives (21 + 8) × 8 = 232 pixels per
		// side.
		val dimension = (size + border * 2) * module
		val bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888)
		// The background is painted white first, so only dark modules need stamping, each as a
		// module × module block shifted by the border.
		bitmap.eraseColor(0xFFFFFFFF.toInt())
		val pixels = IntArray(module * module)
		for (y in 0 until size) {
			for (x in 0 until size) {
				if (modules[y * size + x]) {
					pixels.fill(0xFF000000.toInt())
					bitmap.setPixels(pixels, 0, module, (x + border) * module, (y + border) * module, module, module)
				}
			}
		}
		return bitmap
	}

	/**
	 * Builds the byte-mode stream: mode 0100, an 8-bit length, the bytes, up to four terminator
	 * zeros, zero-fill to a byte boundary, then pad codewords up to capacity. Example: 10 bytes
	 * reach 92 bits, the terminator makes 96, and 0xEC 0x11 0xEC 0x11 fill out 128.
	 */
	private fun encodeBits(data: ByteArray, capacity: Int): BooleanArray {
		val bits = ArrayList<Boolean>()
		fun add(value: Int, count: Int) {
			for (i in count - 1 downTo 0) bits.add((value shr i) and 1 == 1)
		}
		add(0x4, 4)
		add(data.size, 8)
		for (byte in data) add(byte.toInt() and 0xFF, 8)
		add(0x0, minOf(4, capacity - bits.size).coerceAtLeast(0))
		while (bits.size % 8 != 0) bits.add(false)
		// Alternating pad codewords.
		val pads = intArrayOf(0xEC, 0x11)
		var pad = 0
		while (bits.size + 8 <= capacity) {
			add(pads[pad], 8)
			pad = pad xor 1
		}
		while (bits.size < capacity) bits.add(false)
		return bits.toBooleanArray()
	}

	private fun bitsNeeded(length: Int) = 4 + 8 + length * 8

	/**
	 * Packs bits most significant first, reading exactly count × 8 bits, so bits must be at least
	 * that long.
	 */
	private fun bitsToBytes(bits: BooleanArray, count: Int): IntArray {
		val values = IntArray(count)
		for (i in 0 until count) {
			var value = 0
			for (j in 0 until 8) value = (value shl 1) or if (bits[i * 8 + j]) 1 else 0
			values[i] = value
		}
		return values
	}

	/**
	 * Builds one candidate matrix: modules holds colors and reserved marks function-pattern cells
	 * that data placement must skip. Function patterns go first, then data bits in zigzag order
	 * xored with the mask, then the format bits.
	 */
	private fun draw(size: Int, codewords: List<Int>, remainder: Int, mask: Int, version: Int): BooleanArray {
		val modules = BooleanArray(size * size)
		val reserved = BooleanArray(size * size)
		fun set(x: Int, y: Int, value: Boolean, function: Boolean) {
			// Coordinates outside the grid are ignored, which lets finder separators at -1 and 7
			// clip at the edges.
			if (x !in 0 until size || y !in 0 until size) return
			modules[y * size + x] = value
			if (function) reserved[y * size + x] = true
		}

		fun finder(ox: Int, oy: Int) {
			for (y in -1..7) {
				for (x in -1..7) {
					val xx = ox + x
					val yy = oy + y
					// Covers a 9 × 9 area including the light separator: dark outer ring, light
					// ring, dark 3 × 3 core.
					val value = x in 0..6 && y in 0..6 && (x == 0 || x == 6 || y == 0 || y == 6 || x in 2..4 && y in 2..4)
					set(xx, yy, value, true)
				}
			}
		}

		finder(0, 0)
		finder(size - 7, 0)
		finder(0, size - 7)
		// Alternating timing patterns along row 6 and column 6 between the finders, dark on even
		// indexes.
		for (i in 8 until size - 8) {
			set(i, 6, i % 2 == 0, true)
			set(6, i, i % 2 == 0, true)
		}
		val align = alignment[version - 1]
		for (ay in align.indices) {
			for (ax in align.indices) {
				if (ay == 0 && ax == 0 || ay == 0 && ax == align.lastIndex || ay == align.lastIndex && ax == 0) continue
				val cx = align[ax]
				val cy = align[ay]
				// Dark center and outer ring, light ring at distance 1.
				for (y in -2..2) for (x in -2..2) set(cx + x, cy + y, maxOf(kotlin.math.abs(x), kotlin.math.abs(y)) != 1, true)
			}
		}
		// Reserve the format information area and the dark module.
		val dark = true
		for (i in 0..8) {
			if (i != 6) {
				set(8, i, false, true)
				set(i, 8, false, true)
			}
		}
		for (i in 0..7) {
			set(size - 1 - i, 8, false, true)
			set(8, size - 7 + i, false, true)
		}
		set(8, size - 8, dark, true)

		var bitIndex = 0
		val totalBits = codewords.size * 8 + remainder
		fun next(): Boolean? {
			if (bitIndex >= totalBits) return null
			// Bits come most significant first; past the codewords the remainder bits read as
			// light, and past totalBits next returns null.
			val value = bitIndex < codewords.size * 8 && codewords[bitIndex / 8] shr (7 - bitIndex % 8) and 1 == 1
			bitIndex++
			return value
		}

		// Zigzag placement over column pairs, skipping the vertical timing column.
		var upward = true
		var x = size - 1
		while (x > 0) {
			// Column 6 holds the vertical timing pattern, so from there the pairs shift left by
			// one: 5/4, 3/2, 1/0.
			if (x == 6) x--
			for (y0 in 0 until size) {
				val y = if (upward) size - 1 - y0 else y0
				for (dx in 0..1) {
					val column = x - dx
					if (reserved[y * size + column]) continue
					val bit = next() ?: false
					set(column, y, bit xor maskOf(mask, column, y), false)
				}
			}
			upward = !upward
			x -= 2
		}
		// Passing ::set writes the format bits into the same arrays after data placement,
		// replacing the light placeholders reserved earlier.
		drawFormat(size, mask, ::set)
		return modules
	}

	private fun drawFormat(size: Int, mask: Int, set: (Int, Int, Boolean, Boolean) -> Unit) {
		val bits = formatBits(mask)
		// Reads the 15-bit format word from the least significant bit upward.
		fun bit(index: Int) = bits shr index and 1 == 1
		for (index in 0..5) set(8, index, bit(index), true)
		set(8, 7, bit(6), true)
		set(8, 8, bit(7), true)
		set(7, 8, bit(8), true)
		for (index in 9..14) set(14 - index, 8, bit(index), true)
		for (index in 0..7) set(size - 1 - index, 8, bit(index), true)
		for (index in 8..14) set(8, size - 15 + index, bit(index), true)
		set(8, size - 8, true, true)
	}

	// BCH-coded format information, masked with 0x5412.
	private fun formatBits(mask: Int): Int {
		// Only the three mask bits are encoded; the two level bits above them stay 0.
		val data = mask and 0x7
		var value = data
		for (i in 0 until 10) {
			// Long division by 0x537 one bit at a time: when bit 9 is set before the shift, xor
			// cancels the degree-10 term, leaving the 10-bit remainder of data × x^10. For mask 0
			// everything is zero, so the result is just 0x5412.
			value = (value shl 1) xor ((value shr 9) * 0x537)
		}
		return ((data shl 10) or value) xor 0x5412
	}

	/**
	 * True means the data module at column x, row y is inverted.
	 */
	private fun maskOf(mask: Int, x: Int, y: Int): Boolean = when (mask) {
		0 -> (x + y) % 2 == 0
		1 -> y % 2 == 0
		2 -> x % 3 == 0
		3 -> (x + y) % 3 == 0
		4 -> (y / 2 + x / 3) % 2 == 0
		5 -> x * y % 2 + x * y % 3 == 0
		6 -> (x * y % 2 + x * y % 3) % 2 == 0
		else -> ((x + y) % 2 + x * y % 3) % 2 == 0
	}

	private fun moduleAt(modules: BooleanArray, size: Int, x: Int, y: Int): Boolean = modules[y * size + x]

	// Scores only runs of five or more equal modules along rows.
	private fun penalty(modules: BooleanArray, size: Int): Int {
		// A run of n ≥ 5 equal modules adds n − 2, e.g. 7 in a row add 5; the check after the
		// inner loop scores a run that reaches the row's end.
		var score = 0
		for (y in 0 until size) {
			var run = 1
			for (x in 1 until size) {
				if (moduleAt(modules, size, x, y) == moduleAt(modules, size, x - 1, y)) {
					run++
				} else {
					if (run >= 5) score += run - 2
					run = 1
				}
			}
			if (run >= 5) score += run - 2
		}
		return score
	}

	/**
	 * Multiplies (x + 2^i) for i from 0 to degree − 1, with coefficients highest degree first and
	 * a leading 1, so the array has degree + 1 entries.
	 */
	private fun generator(degree: Int): IntArray {
		var result = intArrayOf(1)
		for (i in 0 until degree) result = multiply(result, intArrayOf(1, exp[i]))
		return result
	}

	private fun multiply(a: IntArray, b: IntArray): IntArray {
		val result = IntArray(a.size + b.size - 1)
		// Coefficient addition in GF(256) is xor.
		for (i in a.indices) for (j in b.indices) result[i + j] = result[i + j] xor mul(a[i], b[j])
		return result
	}

	/**
	 * Divides data × x^degree by the monic generator, cancelling each nonzero leading term with a
	 * scaled generator; the last degree entries are the ECC codewords, e.g. 16 data with an
	 * 11-entry generator give 26 slots and 10 returned.
	 */
	private fun remainder(data: IntArray, generator: IntArray): IntArray {
		val result = IntArray(data.size + generator.size - 1)
		data.copyInto(result)
		for (i in data.indices) {
			val factor = result[i]
			if (factor != 0) {
				for (j in generator.indices) result[i + j] = result[i + j] xor mul(generator[j], factor)
			}
		}
		return result.copyOfRange(data.size, result.size)
	}

	private fun mul(a: Int, b: Int): Int {
		// Zero has no logarithm, so it is handled first; otherwise e.g. mul(2, 2) = exp[1 + 1] =
		// 4.
		if (a == 0 || b == 0) return 0
		return exp[log[a] + log[b]]
	}
}
