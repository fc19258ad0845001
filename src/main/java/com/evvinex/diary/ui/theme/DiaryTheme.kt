/*
 * Defines the diary's Material 3 color palettes and text scale, and provides one composable that
 * picks a palette from a theme string. The light and dark palettes are built in full, while the
 * blue, pink and purple ones are copies of the light palette with a few roles replaced, so they
 * inherit every light role they leave alone. DiaryTheme normalizes the string, chooses a palette
 * and wraps the content in MaterialTheme with the shared typography. Unknown names fall back to
 * the light palette.
 */
package com.evvinex.diary.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Base light palette, and also the template the three tinted palettes copy, so a change to any
 * role here also changes those palettes unless they override that role.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF1F5EFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FF),
    onPrimaryContainer = Color(0xFF102A6B),
    secondary = Color(0xFF0D8A72),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD0F7ED),
    onSecondaryContainer = Color(0xFF00382E),
    tertiary = Color(0xFFED7A4A),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDBCC),
    onTertiaryContainer = Color(0xFF3B0A00),
    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF162033),
    surface = Color.White,
    onSurface = Color(0xFF162033),
    surfaceVariant = Color(0xFFE9EEF8),
    onSurfaceVariant = Color(0xFF5E6A82),
    error = Color(0xFFB3261E),
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B)
)

/**
 * Standalone dark palette; no variant is derived from it, so the tinted palettes are always
 * light-based.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF9CB7FF),
    onPrimary = Color(0xFF002E73),
    primaryContainer = Color(0xFF173F7D),
    onPrimaryContainer = Color(0xFFDCE6FF),
    secondary = Color(0xFF62D7BE),
    onSecondary = Color(0xFF00382E),
    secondaryContainer = Color(0xFF0D4A40),
    onSecondaryContainer = Color(0xFFC2F3E7),
    tertiary = Color(0xFFFFB596),
    onTertiary = Color(0xFF5B1A05),
    tertiaryContainer = Color(0xFF71351F),
    onTertiaryContainer = Color(0xFFFFDBCC),
    background = Color(0xFF08111F),
    onBackground = Color(0xFFE5ECF8),
    surface = Color(0xFF101B2D),
    onSurface = Color(0xFFE5ECF8),
    surfaceVariant = Color(0xFF26344B),
    onSurfaceVariant = Color(0xFFBBC7DB),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF7A2630),
    onErrorContainer = Color(0xFFFFDAD6)
)

/**
 * Replaces only the primary roles, secondary, tertiary and background; surface, error and the
 * secondary and tertiary container roles stay exactly as in LightScheme.
 */
private val BlueScheme = LightScheme.copy(
    primary = Color(0xFF0077B6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3F1FF),
    onPrimaryContainer = Color(0xFF00344D),
    secondary = Color(0xFF008A8A),
    tertiary = Color(0xFFF08B3E),
    background = Color(0xFFEFF9FF)
)

private val PinkScheme = LightScheme.copy(
    primary = Color(0xFFB43A69),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E5),
    onPrimaryContainer = Color(0xFF5C1733),
    secondary = Color(0xFF8D4B73),
    tertiary = Color(0xFFE56B87),
    background = Color(0xFFFFF4F7)
)

private val PurpleScheme = LightScheme.copy(
    primary = Color(0xFF7250B5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9DDFF),
    onPrimaryContainer = Color(0xFF2F1C59),
    secondary = Color(0xFF65558F),
    tertiary = Color(0xFF9B4F96),
    background = Color(0xFFF8F4FF)
)

/**
 * Sets seven text styles, all in the system sans-serif; Material 3 defaults remain for every style
 * not listed here.
 */
private val DiaryTypography = Typography(
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 32.sp
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 26.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 21.sp
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 14.sp
    )
)

/**
 * Callers that pass no theme get "light"; the string is the only selector, so a new theme name
 * needs its own branch below.
 */
@Composable
fun DiaryTheme(theme: String = "light", content: @Composable () -> Unit) {
    // Trimming and lowercasing make matching tolerant, so " Dark " selects DarkScheme, while an
    // empty or unrecognized value such as "green" falls through to LightScheme.
    val scheme = when (theme.trim().lowercase()) {
        "dark" -> DarkScheme
        "blue" -> BlueScheme
        "pink" -> PinkScheme
        "purple" -> PurpleScheme
        else -> LightScheme
    }
    // Every palette shares DiaryTypography, so only the colors change between themes.
    MaterialTheme(
        colorScheme = scheme,
        typography = DiaryTypography,
        content = content
    )
}
