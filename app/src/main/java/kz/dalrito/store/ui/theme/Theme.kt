/*
 * Provides the app's Material 3 look by defining a light and a dark color scheme and wrapping
 * content in MaterialTheme with whichever one matches the dark flag.
 */
package kz.dalrito.store.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF9A3B2A)
private val BrandLight = Color(0xFFE8D3C8)
private val Sand = Color(0xFFF6F1EA)

private val LightScheme = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandLight,
    onPrimaryContainer = Color(0xFF3A140C),
    secondary = Color(0xFF7A5B4A),
    background = Sand,
    surface = Color.White,
    error = Color(0xFFB3261E),
)

/**
 * Only four roles are set here, so every other role keeps the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFFE7B8A8),
    onPrimary = Color(0xFF552014),
    background = Color(0xFF1B1512),
    surface = Color(0xFF241C18),
)

/**
 * The darkTheme flag defaults to the system setting, and callers can pass a value to force either
 * scheme.
 */
@Composable
fun VtaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Typography() supplies the stock Material 3 type scale.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = Typography(),
        content = content,
    )
}
