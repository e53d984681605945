package org.dalratra.call

import java.io.ByteArrayOutputStream

/**
 * H.264 = uma unidade de acesso (access unit) por frame. Os NAL units do
 * codificador são agrupados e cada um é prefixado com o start code Annex B de
 * 4 bytes; num keyframe juntam-se à frente o SPS/PPS que faltarem.
 *
 * Ao dividir, removemos o padding (zeros à frente de cada start code).
 */
internal object H264AnnexB {
    const val NAL_SPS = 7
    const val NAL_PPS = 8
    const val NAL_IDR = 5

    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** Divide os dados do codificador em NAL units, sem os start codes.
     *  Cobre os 2 formatos que os MediaCodec podem soltar:
     *   • Annex B — start codes `00 00 01` (3 B) ou `00 00 00 01` (4 B) entre NALs;
     *   • AVCC/MP4 — "length-prefixed": cada NAL precedido por um inteiro de 4 bytes
     *     BIG-ENDIAN com o seu tamanho.
     *  Sem start code no início dos dados, trata-os como length-prefixed. */
    fun nalUnits(data: ByteArray): List<ByteArray> {
        // Data shorter than 3 bytes, or with no start code at offset 0, goes to the
        // length-prefixed parser. Empty input therefore gives an empty list.
        if (startCodeLength(data, 0) == 0) return lengthPrefixed(data)
        val units = ArrayList<ByteArray>()
        var nalStart = -1
        var i = 0
        while (i < data.size) {
            val codeLen = startCodeLength(data, i)
            if (codeLen > 0) {
                // Ends the NAL where the next start code begins. trimZeros drops the padding, so
                // NAL bytes followed by 00 00 00 00 01 yield the NAL without the extra 00.
                if (nalStart >= 0) units.add(data.copyOfRange(nalStart, trimZeros(data, nalStart, i)))
                nalStart = i + codeLen
                i = nalStart
            } else {
                i++
            }
        }
        // The last NAL has no following start code, so it runs to the end untrimmed. A start code
        // at the very end adds nothing.
        if (nalStart >= 0 && nalStart < data.size) {
            units.add(data.copyOfRange(nalStart, data.size))
        }
        // Adjacent start codes produce zero-length units, which are dropped here.
        return units.filter { it.isNotEmpty() }
    }

    /** Tipo do NAL (5 bits baixos do 1º byte): 7=SPS, 8=PPS, 5=IDR, … */
    fun nalType(nal: ByteArray): Int =
        if (nal.isEmpty()) -1 else nal[0].toInt() and 0x1F

    /** Junta NAL units num blob Annex B com start code 4-byte a cada um. */
    fun join(units: List<ByteArray>): ByteArray {
        // The capacity is exact: units of 10 and 5 bytes need 15 + 2×4 = 23.
        val out = ByteArrayOutputStream(units.sumOf { it.size + START_CODE.size })
        for (u in units) {
            out.write(START_CODE)
            out.write(u)
        }
        return out.toByteArray()
    }

    /** Monta a access unit final. Num keyframe, junta à frente os parameter sets
     *  (SPS/PPS) que o próprio frame ainda não traz. */
    fun accessUnit(encoded: ByteArray, keyframe: Boolean, parameterSets: List<ByteArray>): ByteArray {
        val units = nalUnits(encoded)
        if (!keyframe) return join(units)
        // só repetimos os que FALTAM mesmo (um IDR sem SPS/PPS é inutilizável).
        val hasSps = units.any { nalType(it) == NAL_SPS }
        val hasPps = units.any { nalType(it) == NAL_PPS }
        val missing = parameterSets.filter {
            (nalType(it) == NAL_SPS && !hasSps) || (nalType(it) == NAL_PPS && !hasPps)
        }
        // Missing parameter sets go before the frame's own NALs, in the order parameterSets holds
        // them.
        return join(missing + units)
    }

    /** SPS e PPS vindos da codec-config (BUFFER_FLAG_CODEC_CONFIG). */
    fun parameterSets(data: ByteArray): List<ByteArray> =
        nalUnits(data).filter { nalType(it) == NAL_SPS || nalType(it) == NAL_PPS }

    /** Comprimento do start code em `at` (3 ou 4), ou 0 se não houver um. */
    private fun startCodeLength(data: ByteArray, at: Int): Int {
        if (at + 3 > data.size) return 0
        if (data[at] == 0.toByte() && data[at + 1] == 0.toByte()) {
            if (data[at + 2] == 1.toByte()) return 3
            // Checked only after the 3-byte form fails, because 00 00 00 01 has a zero in its
            // third byte.
            if (at + 4 <= data.size && data[at + 2] == 0.toByte() && data[at + 3] == 1.toByte()) return 4
        }
        return 0
    }

    /** Recua o fim do NAL sobre o padding de zeros que precede o próximo start code. */
    private fun trimZeros(data: ByteArray, start: Int, end: Int): Int {
        var e = end
        while (e > start && data[e - 1] == 0.toByte()) e--
        return e
    }

    /** Divide blob length-prefixed (AVCC: `[u32 BE len][NAL]` …) em NAL units. Pára no
     *  primeiro tamanho inválido (≤ 0 ou além do fim) e devolve os NALs lidos até aí. */
    private fun lengthPrefixed(data: ByteArray): List<ByteArray> {
        val units = ArrayList<ByteArray>()
        var i = 0
        while (i + 4 <= data.size) {
            // Reads a big-endian u32: 00 00 01 02 gives 258. A first byte of 0x80 or more makes
            // the Int negative, which stops the loop below.
            val len = ((data[i].toInt() and 0xFF) shl 24) or
                ((data[i + 1].toInt() and 0xFF) shl 16) or
                ((data[i + 2].toInt() and 0xFF) shl 8) or
                (data[i + 3].toInt() and 0xFF)
            i += 4
            if (len <= 0 || i + len > data.size) break
            units.add(data.copyOfRange(i, i + len))
            i += len
        }
        return units
    }
}
