package com.valnenor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand blue, as on the system splash (themes.xml).
private val Brand = Color(0xFF0B3D91)

/**
 * Only primary and onPrimary are set. Every other role keeps the Material default.
 */
private val LightColors = lightColorScheme(primary = Brand, onPrimary = Color.White)
/**
 * The dark scheme uses a lighter blue for primary and a deep blue for text on it.
 */
private val DarkColors = darkColorScheme(primary = Color(0xFFB0C6FF), onPrimary = Color(0xFF002D6E))

/**
 * The app's Material theme. [themeMode] is "light", "dark" or "system" (anything else follows the
 * device), the same rule as isAppDark(), so the logo and the colours always agree.
 */
@Composable
fun ValneNorTheme(themeMode: String, content: @Composable () -> Unit) {
    // An unknown or empty mode follows the device setting.
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
