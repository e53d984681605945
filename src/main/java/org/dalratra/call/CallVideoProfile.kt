package org.dalratra.call

import kotlin.math.abs

/** Профиль исходящего видео: сетка разрешений/fps и битрейтов, матрица качества, препроцессор камеры. Чистая математика. */
object CallVideoProfile {

    /**
     * Declaration order is the quality ranking: classify uses minOf/maxOf and ordinal - 1 on it,
     * so reordering changes results.
     */
    enum class Quality { OFFLINE, POOR, WEAK, FAIR, GOOD, EXCELLENT }

    enum class Hold { FRAMES, RESOLUTION, BOTH }

    data class Profile(val width: Int, val height: Int, val fps: Int,
                       val maxBps: Int, val minBps: Int?, val hold: Hold, val lock: Boolean)

    data class Capture(val width: Int, val height: Int, val fps: Int)

    data class Limits(val minBps: Int, val maxBps: Int, val fps: Int, val holdResolution: Boolean, val maxInFlight: Int)

    const val IN_FLIGHT_AUTO = 4
    const val IN_FLIGHT_HD = 8
    const val IN_FLIGHT_HD_1080 = 16
    const val HD_MIN_BPS = 3_000_000
    const val FLOOR_BPS = 100_000

    val boot = Profile(640, 360, 24, 450_000, 150_000, Hold.FRAMES, lock = false)

    fun auto(quality: Quality?, cellular: Boolean, mediaUp: Boolean): Profile {
        if (quality == null || quality == Quality.OFFLINE) return boot
        // Пока медиа не пошло, хорошая оценка канала ещё не подтверждена — остаёмся на стартовом профиле.
        if (!mediaUp && (quality == Quality.EXCELLENT || quality == Quality.GOOD)) return boot
        val minLte = if (cellular) 160_000 else 250_000
        return when (quality) {
            Quality.EXCELLENT -> row(1280, 720, 30, 1_000_000, if (cellular) 160_000 else 500_000, Hold.BOTH, lock = true)
            Quality.GOOD      -> row(960, 540, 24, 800_000, minLte, Hold.FRAMES, lock = true)
            Quality.FAIR      -> row(640, 360, 24, 550_000, 120_000, Hold.FRAMES, lock = false)
            // OFFLINE returned above and is listed only so that when stays exhaustive.
            Quality.WEAK, Quality.POOR, Quality.OFFLINE -> row(480, 270, 20, 280_000, 80_000, Hold.FRAMES, lock = false)
        }
    }

    fun hd(cellular: Boolean): Profile {
        // 1080p/30: потолок 8 Мбит/с на Wi-Fi и 5 Мбит/с на LTE, пол HD_MIN_BPS.
        val h = HD_MIN_BPS
        return if (cellular)
            row(1920, 1080, 30, 5_000_000, h, Hold.RESOLUTION, lock = true)
        else
            row(1920, 1080, 30, 8_000_000, h, Hold.RESOLUTION, lock = true)
    }

    fun screen(hd: Boolean, cellular: Boolean, frameW: Int, frameH: Int): Profile {
        // Шаринг экрана держит разрешение: размер по пропорциям кадра, длинная сторона 1600 (HD) или 1280.
        val longEdge = if (hd) 1600 else 1280
        val (sw, sh) = evenFrame(longEdge, frameW, frameH)
        val fps = if (hd) 30 else 24
        // LTE lowers the ceiling only for HD sharing.
        val max = if (hd && cellular) 4_000_000 else if (hd) 8_000_000 else 2_500_000
        val min = if (hd) 1_000_000 else 150_000
        return Profile(sw, sh, fps, max, min, Hold.RESOLUTION, lock = true)
    }

    fun limits(profile: Profile): Limits {
        val max = maxOf(profile.maxBps, FLOOR_BPS)
        // A null minBps falls back to FLOOR_BPS, and min never exceeds max, so Limits always has
        // min <= max.
        val min = (profile.minBps ?: FLOOR_BPS).coerceAtMost(max)
        val hold = profile.hold == Hold.RESOLUTION
        // Compares the raw maxBps, not the floored max. HD 1080 and HD screen (4–8 Mbit/s) get 16,
        // non-HD screen (2.5 Mbit/s) gets 8, and FRAMES/BOTH profiles get 4.
        val inFlight = if (!hold) IN_FLIGHT_AUTO
                       else if (profile.maxBps > 3_500_000) IN_FLIGHT_HD_1080
                       else IN_FLIGHT_HD
        return Limits(min, max, profile.fps, hold, inFlight)
    }

    /**
     * Ужимает кодековый профиль под реальный capture: encode-кадру нечего быть
     * больше захвата. Пока capture ещё не пришёл — только выравнивает размеры до чётных.
     */
    fun clamp(profile: Profile, captureW: Int, captureH: Int, hd: Boolean): Profile {
        if (captureW <= 0 || captureH <= 0) return even(profile)
        val captureLong = maxOf(captureW, captureH)
        val profileLong = maxOf(profile.width, profile.height)
        if (hd && captureLong >= 1280 && profileLong <= 1280) {
            // HD-профиль не длиннее 1280 при достаточном захвате оставляем как есть.
            return even(profile)
        }
        if (profileLong > 0 && captureLong < profileLong) {
            // Truncation can leave an odd size, and even() fixes it. Profile 1280×720 with capture
            // 640×480 gives scale 0.5, so 640×360.
            val scale = captureLong.toFloat() / profileLong
            return even(profile.copy(
                width = maxOf(2, (profile.width * scale).toInt()),
                height = maxOf(2, (profile.height * scale).toInt())))
        }
        // Reached only when the capture is at least as long as the profile. Each side is capped by
        // the capture's matching edge: profile 640×360 with capture 480×640 stays 640×360.
        val longEdge = captureLong
        val shortEdge = minOf(captureW, captureH)
        val w = minOf(maxOf(profile.width, profile.height), longEdge)
        val h = minOf(minOf(profile.width, profile.height), shortEdge)
        // Сохраняем ориентированность профиля: портретный encode не разворачиваем в альбомный.
        val orientedW = if (profile.width >= profile.height) w else h
        val orientedH = if (profile.width >= profile.height) h else w
        return even(profile.copy(width = orientedW, height = orientedH))
    }

    fun pickCapture(formats: List<Format>, hd: Boolean, front: Boolean = false): Capture {
        // Форматы с длинной стороной меньше 480 отбрасываем, если есть из чего выбрать.
        val practical = formats.filter { longEdge(it) >= 480 }.ifEmpty { formats }
        val best = if (front) pickWide(practical, if (hd) 1920 else 960)
                   else if (hd) pickHd(practical)
                   else pickAuto(practical)
        // Reached only when formats is empty, since every filter falls back to the full list.
        if (best == null) return Capture(1280, 720, 30)
        // fps is held in 1..30 whatever the camera reports.
        return Capture(evenPx(best.width), evenPx(best.height), best.maxFps.coerceAtMost(30).coerceAtLeast(1))
    }

    /**
     * Размер encode из реального capture: capture ужимается с сохранением пропорций
     * до длинной стороны профиля и никогда не увеличивается.
     */
    fun outputSize(profile: Profile, captureW: Int, captureH: Int): Pair<Int, Int> {
        // Without a usable capture, the profile size itself is used.
        if (captureW < 2 || captureH < 2) return evenPx(profile.width) to evenPx(profile.height)
        val wantedLong = maxOf(profile.width, profile.height).coerceAtLeast(2)
        val captureLong = maxOf(captureW, captureH).coerceAtLeast(1)
        // Capped at 1, so the capture is only ever shrunk. Profile 960×540 with capture 1920×1080
        // gives 960×540, and with capture 640×480 it stays 640×480.
        val scale = (wantedLong.toFloat() / captureLong).coerceAtMost(1f)
        return evenPx((captureW * scale).toInt()) to evenPx((captureH * scale).toInt())
    }

    /**
     * Подбирает размер encode среди outputs:
     *   • самый большой не длиннее wanted с тем же соотношением сторон, что у capture;
     *   • иначе самый маленький с тем же соотношением, длиннее wanted, но не больше 1.5×;
     *   • иначе из не длиннее wanted — ближайший по соотношению сторон, при равенстве больший;
     *   • иначе wanted, выровненный до чётных.
     */
    fun encodeSize(outputs: List<Format>, wanted: Pair<Int, Int>, captureW: Int, captureH: Int): Pair<Int, Int> {
        val wantedLong = maxOf(wanted.first, wanted.second)
        val captureLong = if (captureW > 0 && captureH > 0) maxOf(captureW, captureH) else 0
        val captureShort = if (captureW > 0 && captureH > 0) minOf(captureW, captureH) else 0
        val captureAspect = if (captureW > 0 && captureH > 0)
                                // long/short does not depend on orientation, so portrait and
                                // landscape of one ratio compare equal.
                                captureLong.toFloat() / captureShort.toFloat()
                            else 16f / 9f   // пока capture неизвестен
        // Не длиннее wanted и не меньше 2px по короткой стороне.
        fun acceptable(f: Format) = longEdge(f) <= wantedLong && minOf(f.width, f.height) >= 2
        fun aspectOk(f: Format) = abs(aspectOf(f) - captureAspect) < ASPECT_EPS

        val exact = outputs.filter(::acceptable).filter(::aspectOk)

        // Самый большой подходящий с совпадающим соотношением сторон.
        val clin = exact.maxByOrNull { longEdge(it) }
        if (clin != null) return clin.width to clin.height

        // Ближайший больший с тем же соотношением сторон (не дальше 1.5× wanted),
        // иначе ближайший по соотношению сторон среди не превышающих wanted.
        val dup = outputs.filter(::aspectOk)
                        .filter { candidate ->
                            longEdge(candidate) > wantedLong &&
                                longEdge(candidate) * 2 <= wantedLong * 3
                        }
                        .minByOrNull { longEdge(it) }
                        ?: outputs.filter(::acceptable)
                            .minWithOrNull(compareBy<Format> { abs(aspectOf(it) - captureAspect) }
                                .thenByDescending { longEdge(it) })
        if (dup != null) return dup.width to dup.height

        // Ничего не подошло — просим ровно wanted.
        return evenPx(wanted.first) to evenPx(wanted.second)
    }

    /** aspect: long/short. Возвращает `>= 1f` всегда. */
    private fun aspectOf(f: Format): Float =
        longEdge(f).toFloat() / minOf(f.width, f.height).toFloat()

    /** Допуск по соотношению сторон (long/short), при котором размеры считаются совместимыми. */
    private const val ASPECT_EPS = 0.02f

    private fun longEdge(f: Format) = maxOf(f.width, f.height)

    /**
     * Оценка состояния канала по тишине входа, потерям, дропам и запросам keyframe.
     */
    fun classify(reconnecting: Boolean, silenceMs: Long, loss: Double,
                 drops: Int, peerKeyframeRequests: Int): Quality {
        if (reconnecting) return Quality.OFFLINE
        val base = when {
            silenceMs > 3000 -> Quality.POOR
            silenceMs > 1000 || loss > 0.10 -> Quality.WEAK
            loss > 0.03 -> Quality.FAIR
            loss > 0.005 -> Quality.GOOD
            else -> Quality.EXCELLENT
        }
        // Много дропов — не выше WEAK; любые дропы или повторные запросы keyframe — на ступень ниже.
        return when {
            drops >= 6 -> minOf(base, Quality.WEAK)
            // Base is at least POOR here, because OFFLINE only comes from reconnecting, which
            // returned above. So ordinal - 1 is never negative, and POOR itself drops to OFFLINE,
            // which maxOf lifts back to POOR.
            drops > 0 || peerKeyframeRequests >= 2 -> maxOf(Quality.POOR, Quality.entries[base.ordinal - 1])
            else -> base
        }
    }

    fun level(quality: Quality): Int = when (quality) {
        // GOOD and EXCELLENT share one level.
        Quality.EXCELLENT, Quality.GOOD -> 4
        Quality.FAIR -> 3
        Quality.WEAK -> 2
        Quality.POOR, Quality.OFFLINE -> 1
    }

    fun describe(profile: Profile?, hd: Boolean, cellular: Boolean, capture: Capture?): String {
        val capText = capture?.let { "${it.width}×${it.height}@${it.fps}" } ?: "—"
        if (profile == null) return if (hd) "HD…" else "auto"
        val minText = profile.minBps?.let { " min ${it / 1000}k" } ?: " min нет"
        val lte = if (cellular) " LTE" else ""
        return "capture $capText encode ${profile.width}×${profile.height}@${profile.fps}$minText max ${profile.maxBps / 1000}k$lte"
    }

    private fun pickWide(formats: List<Format>, targetLong: Int): Format? =
        // Предпочитаем формат ближе к 4:3, затем длинную сторону ближе к targetLong.
        formats.filter { longEdge(it) in 640..1920 }.ifEmpty { formats }
            .minWithOrNull(compareBy<Format> {
                // coerceAtLeast(1) guards against division by zero. Short/long is 0.75 for 4:3.
                abs(minOf(it.width, it.height).toFloat() / longEdge(it).coerceAtLeast(1) - 0.75f)
            }.thenBy { abs(longEdge(it) - targetLong) })

    private fun pickHd(formats: List<Format>): Format? {
        // Prefers formats reaching 24 fps, but falls back to all if none do.
        val fast = formats.filter { it.maxFps >= 24 }.ifEmpty { formats }
        val hdFormat = fast.filter {
            // Keeps 1920–2048 long side with a short side of at least 1080, excluding near-square
            // shapes (ratio above 0.80). Ties on closeness to 4:3 go to the smaller long side.
            longEdge(it) in 1920..2048 && minOf(it.width, it.height) >= 1080 &&
                minOf(it.width, it.height).toFloat() / longEdge(it) <= 0.80f
        }.minWithOrNull(compareBy<Format> {
            abs(minOf(it.width, it.height).toFloat() / longEdge(it) - 0.75f)
        }.thenBy { longEdge(it) })
        return hdFormat ?: pickNearest(fast, 1920)
    }

    private fun pickAuto(formats: List<Format>): Format? {
        val sane = formats.filter { longEdge(it) in 640..1920 }.ifEmpty { formats }
        return pickNearest(sane, 1280)
    }

    private fun pickNearest(formats: List<Format>, targetLong: Int): Format? =
        formats.minWithOrNull(compareBy<Format> { abs(longEdge(it) - targetLong) }.thenBy { longEdge(it) })

    private fun evenFrame(target: Int, w: Int, h: Int): Pair<Int, Int> {
        // An unknown frame size is treated as 16:9.
        val ww = if (w > 0 && h > 0) w.toLong() else 16L
        val hh = if (w > 0 && h > 0) h.toLong() else 9L
        // Rounded integer division in Long, so target * side cannot overflow Int. With target 1280
        // and a 1920×1080 frame, (1382400 + 960) / 1920 = 720.
        return if (ww >= hh) evenPx(target) to evenPx(((target * hh + ww / 2) / ww).toInt())
        else evenPx(((target * ww + hh / 2) / hh).toInt()) to evenPx(target)
    }

    /**
     * Rounds down to even and never returns less than 2: 721 → 720, 1 → 2, 0 → 2.
     */
    private fun evenPx(x: Int): Int = (x - x % 2).coerceAtLeast(2)

    private fun row(w: Int, h: Int, fps: Int, max: Int, min: Int?, hold: Hold, lock: Boolean) = Profile(w, h, fps, max, min, hold, lock)

    private fun even(p: Profile) = p.copy(width = evenPx(p.width), height = evenPx(p.height))

    data class Format(val width: Int, val height: Int, val maxFps: Int)
}
