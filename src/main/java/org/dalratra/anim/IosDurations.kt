package org.dalratra.anim

/**
 * Длительности анимаций экрана, в миллисекундах.
 */
object IosDurations {
  /** Общий fade. */
  const val fade = 200L

  /** Быстрый фейд. */
  const val fast = 150L

  /** Навигация. */
  const val navigation = 500L

  /** Закрытие всплывающих окон. */
  const val alertDismiss = 180L

  /** Клавиатура. */
  const val keyboard = 250L
}
