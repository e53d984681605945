package org.dalratra.auth

import android.graphics.Typeface

/** The one typeface of the sign-in screen, in its regular or bold weight. */
fun loginFont(bold: Boolean): Typeface =
    Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
