package org.dalratra.anim

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import org.dalratra.anim.spring.SpringInterpolator

/**
 * Кривые анимаций в стиле iOS.
 */
object IosCurves {
  // Кривая по умолчанию: PathInterpolator(0.25, 0.1, 0.25, 1) — плавный вход и выход.
  val default: Interpolator = PathInterpolator(0.25f, 0.10f, 0.25f, 1.0f)

  // easeOut / easeIn / easeInOut — стандартные CSS-кривые.
  val easeOut: Interpolator = PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f)
  /**
   * Slow start and abrupt finish, the mirror of easeOut.
   */
  val easeIn: Interpolator = PathInterpolator(0.42f, 0.0f, 1.0f, 1.0f)
  /**
   * Combines easeIn's start with easeOut's finish, so it is symmetric.
   */
  val easeInOut: Interpolator = PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f)

  /**
   * Progress equals the elapsed fraction, with no easing.
   */
  val linear: Interpolator = LinearInterpolator()

  // Пружинная кривая на основе [IosSpring.uikitCurve7].
  val uikit: Interpolator = SpringInterpolator(IosSpring.uikitCurve7)

  // Клавиатура использует ту же кривую, что и [uikit].
  val keyboard: Interpolator = uikit
}
