package org.dalratra.anim

import kotlin.math.roundToLong

/**
 * Глобальный множитель скорости анимаций.
 *
 * Длительности проходят через [duration]; на `speed = 1` они не меняются.
 */
object IosAnimation {
  const val MIN_SPEED = 0.1f
  const val MAX_SPEED = 3f

  // Множитель скорости анимаций, ограничен [MIN_SPEED]..[MAX_SPEED]. 1 = обычная скорость.
  var speed: Float = 1f
    set(value) {
      // Clamping keeps speed nonzero for division; at speed 2 a 500 ms duration becomes 250 ms.
      field = value.coerceIn(MIN_SPEED, MAX_SPEED)
    }

  /** Длительность отрезка/пружины в мс → итоговая с учётом скорости. */
  fun duration(ms: Long): Long = (ms / speed).roundToLong()
}
