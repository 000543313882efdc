/*
 * Shared colors for the theme, screens and buttons, plus the muted text tone.
 */
package com.drataro.streaming

import androidx.compose.ui.graphics.Color

val blue = Color(0xFF3D7BFF)
val panel = Color(0xFF161B33)
val ink = Color(0xFF0B0F24)
val secondaryButton = Color(0xFFE6E9F5)

object CineastePalette {
    val TextMuted = Color(0xFF9AA3C0)
}
