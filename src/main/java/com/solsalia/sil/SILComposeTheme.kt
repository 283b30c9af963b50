/*
 * Wraps Compose content in a Material 3 theme whose layout direction is forced to right-to-left.
 * It picks the dark or light color scheme from darkTheme, which defaults to the system setting.
 * Typography comes from two font families obtained through SILNativeTheme.cairo. The font families
 * and the Typography are remembered, so they are rebuilt only when the Context or the families
 * change. Anything passed as content reads these values through MaterialTheme and
 * LocalLayoutDirection.
 */
package com.solsalia.sil

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

@Composable
fun SILComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Called with false here and true on the next line, each keyed on context, so a new Context
    // instance yields new families.
    val cairoRegular = remember(context) { FontFamily(SILNativeTheme.cairo(context, false)) }
    val cairoBold = remember(context) { FontFamily(SILNativeTheme.cairo(context, true)) }
    // Only these five slots are set; every other Typography style keeps its Material default.
    val typography = remember(cairoRegular, cairoBold) {
        Typography(
            titleLarge = TextStyle(fontFamily = cairoBold, fontWeight = FontWeight.Bold, fontSize = 22.sp),
            titleMedium = TextStyle(fontFamily = cairoBold, fontWeight = FontWeight.Bold, fontSize = 16.sp),
            bodyLarge = TextStyle(fontFamily = cairoRegular, fontSize = 16.sp),
            bodyMedium = TextStyle(fontFamily = cairoRegular, fontSize = 14.sp),
            labelLarge = TextStyle(fontFamily = cairoBold, fontWeight = FontWeight.Bold, fontSize = 14.sp),
        )
    }
    // The whole themed content is laid out right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(
            colorScheme = if (darkTheme) silDarkColors else silLightColors,
            typography = typography,
            content = content,
        )
    }
}

/**
 * Only six roles are given, so the rest fall back to lightColorScheme defaults; tertiary has the
 * same value in both schemes.
 */
private val silLightColors = lightColorScheme(
    primary = Color.Black,
    secondary = Color.DarkGray,
    tertiary = Color(0xFFB91C1C),
    background = Color.White,
    surface = Color(0xFFF6F6F6),
    outline = Color(0xFFE0E0E0),
)

private val silDarkColors = darkColorScheme(
    primary = Color(0xFFFFFFFF),
    secondary = Color(0xFFA6A7AB),
    tertiary = Color(0xFFB91C1C),
    background = Color(0xFF000000),
    surface = Color(0xFF0A0A0B),
    outline = Color(0xFF25262A),
)
