package com.valnenor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

import com.valnenor.app.core.Session

/**
 * Any theme mode other than "dark" or "light" follows the system setting.
 */
@Composable fun isAppDark(): Boolean = when (Session.themeMode) {
    "dark" -> true
    "light" -> false
    else -> isSystemInDarkTheme()
}

/**
 * ValneNor logo that follows the app theme: logo_white on dark, logo_transparent
 * on light. Resolved by drawable name; shows [fallback] when the drawable is missing.
 */
@Composable fun BrandLogo(
    modifier: Modifier = Modifier,
    dark: Boolean = isAppDark(),
    fallback: @Composable () -> Unit = {},
) {
    val ctx = LocalContext.current
    val name = if (dark) "logo_white" else "logo_transparent"
    // Lookup by name is cached per name; it returns 0 when the drawable does not exist.
    val id = remember(name) { ctx.resources.getIdentifier(name, "drawable", ctx.packageName) }
    // Id 0 means no such drawable, so painterResource would fail and the fallback is shown
    // instead.
    if (id != 0) {
        Image(painterResource(id), "ValneNor", modifier, contentScale = ContentScale.Fit)
    } else {
        fallback()
    }
}
