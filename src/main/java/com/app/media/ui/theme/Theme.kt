/*
 * MediaTheme wraps content in MaterialTheme with a fixed dark scheme and the shared Typography,
 * always rendering dark regardless of the system setting.
 */
package com.app.media.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme defaults; surface takes the translucent MediaPanel.
 */
private val DarkColorScheme = darkColorScheme(
    primary = MediaCoral,
    onPrimary = Color.White,
    secondary = MediaTeal,
    tertiary = MediaBlue,
    background = MediaNavy,
    onBackground = MediaInk,
    surface = MediaPanel,
    onSurface = MediaInk,
    surfaceVariant = Color(0xFF10355B),
    onSurfaceVariant = MediaMuted,
    outline = MediaLine
)

@Composable
fun MediaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
