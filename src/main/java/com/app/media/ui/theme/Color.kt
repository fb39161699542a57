/*
 * ARGB palette constants for the dark scheme; only MediaPanel is partly transparent, so surfaces
 * drawn with it show what lies beneath.
 */
package com.app.media.ui.theme

import androidx.compose.ui.graphics.Color

val MediaNavy = Color(0xFF020817)
val MediaInk = Color(0xFFE9F8FF)
val MediaMuted = Color(0xFF9BC3E2)

val MediaCoral = Color(0xFFFF825B)
val MediaCoralSoft = Color(0xFF4C2B38)
val MediaTeal = Color(0xFF25E6FF)
val MediaTealSoft = Color(0xFF0B4B62)
val MediaBlue = Color(0xFF4F9BFF)
val MediaLine = Color(0xFF38DFFF)
val MediaPanel = Color(0xD9092345)
