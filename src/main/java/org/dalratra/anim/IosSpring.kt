package org.dalratra.anim

import org.dalratra.anim.spring.Spring

/**
 * Пружинные пресеты.
 */
object IosSpring {
  // Плавная, без отскока.
  val smooth = Spring.withBounce(0.5f, 0.0f)

  // Лёгкий отскок.
  val snappy = Spring.withBounce(0.5f, 0.15f)

  // Мягкий с отскоком.
  val bouncy = Spring.withBounce(0.5f, 0.3f)

  /**
   * The presets below are built with Spring.of instead of withBounce.
   */
  val classic = Spring.of(0.55f, 0.825f)

  val interactive = Spring.of(0.15f, 0.86f)

  val navigation = Spring.of(0.34f, 1.0f)

  val sheet = Spring.of(0.4f, 1.0f)

  val sheetFling = Spring.of(0.42f, 0.88f)

  val alert = Spring.of(0.32f, 0.9f)

  val menu = Spring.of(0.38f, 0.76f)

  // Нажатие и отпускание.
  val pressDown = Spring.of(0.16f, 1.0f)
  /**
   * Its second argument (0.58) is lower than pressDown's (1.0).
   */
  val pressUp = Spring.of(0.38f, 0.58f)

  val snapBack = Spring.of(0.36f, 0.78f)

  val shake = Spring.of(0.14f, 0.18f)

  // Пружина для кривой [IosCurves.uikit].
  val uikitCurve7 = Spring(3.0f, 1000.0f, 500.0f)
}
