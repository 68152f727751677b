/*
 * Builds the app's dark Material 3 theme from fixed colors and the Argentum Sans font family. The
 * top-level colors feed both VelviLinColors and every TextStyle in VelviLinTypography, so
 * changing one constant restyles every slot that uses it. VelviLinTheme installs the scheme and
 * typography through MaterialTheme and then provides a default content color. Only after that does
 * it hand the content to AndroidAppBackground, so everything drawn inside sees all three.
 */
package app.velvilin.android.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.velvilin.android.R

/**
 * These are opaque ARGB colors shared by the scheme and typography below; as public top-level
 * values, other code can also use them by name.
 */
val VelviLinBackground = Color(0xFF040919)
val VelviLinBackgroundBottom = Color(0xFF020510)
val VelviLinSurface = Color(0xFF0F152B)
val VelviLinSurfaceRaised = Color(0xFF151C37)
val VelviLinBlue = Color(0xFF1F5CFF)
val VelviLinViolet = Color(0xFF6326FF)
val VelviLinCyan = Color(0xFF57D7EA)
val VelviLinGreen = Color(0xFF54D4C8)
val VelviLinRed = Color(0xFFFF4D4D)
val VelviLinGold = Color(0xFFFFCA38)
val VelviLinText = Color(0xFFFFFFFF)
val VelviLinMuted = Color(0xFFB3B8D1)
/**
 * This is the only translucent base color, white at 12% alpha, so its visible shade depends on the
 * surface beneath it; the scheme uses it as outlineVariant.
 */
val VelviLinCardStroke = Color.White.copy(alpha = 0.12f)

/**
 * Maps each weight to one font resource, so a TextStyle's fontWeight picks the file. Bold and
 * Black are unused by the styles below but apply when one of those styles is copied with those
 * weights.
 */
internal val ArgentumSans = FontFamily(
    Font(R.font.argentum_sans_regular, FontWeight.Normal),
    Font(R.font.argentum_sans_medium, FontWeight.Medium),
    Font(R.font.argentum_sans_semibold, FontWeight.SemiBold),
    Font(R.font.argentum_sans_bold, FontWeight.Bold),
    Font(R.font.argentum_sans_extrabold, FontWeight.ExtraBold),
    Font(R.font.argentum_sans_black, FontWeight.Black),
)

/**
 * Slots not named here keep darkColorScheme's defaults. The surfaceContainer family is pinned to
 * the three background shades, so container-colored components stay inside this palette.
 * primaryContainer is violet at 35% alpha, so the layer underneath shows through.
 */
private val VelviLinColors = darkColorScheme(
    primary = VelviLinBlue,
    onPrimary = Color.White,
    primaryContainer = VelviLinViolet.copy(alpha = 0.35f),
    onPrimaryContainer = Color(0xFFDCE2FF),
    inversePrimary = VelviLinBlue,
    secondary = VelviLinViolet,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF2A1A6E),
    onSecondaryContainer = Color(0xFFE6DEFF),
    tertiary = VelviLinGold,
    onTertiary = Color.Black,
    background = VelviLinBackground,
    onBackground = VelviLinText,
    surface = VelviLinSurface,
    onSurface = VelviLinText,
    surfaceVariant = VelviLinSurfaceRaised,
    onSurfaceVariant = VelviLinMuted,
    inverseSurface = Color.White,
    inverseOnSurface = VelviLinBackground,
    error = VelviLinRed,
    onError = Color.White,
    outline = VelviLinMuted,
    outlineVariant = VelviLinCardStroke,
    surfaceContainer = VelviLinSurface,
    surfaceContainerHigh = VelviLinSurfaceRaised,
    surfaceContainerHighest = VelviLinSurfaceRaised,
    surfaceContainerLow = VelviLinSurface,
    surfaceContainerLowest = VelviLinBackground,
)

/**
 * Each style sets its color explicitly, and Material 3 Text prefers a style's color over
 * LocalContentColor, so such text stays VelviLinText unless a color is passed. Styles left out,
 * such as the display sizes and headlineSmall, keep Material defaults rather than Argentum Sans.
 */
private val VelviLinTypography = Typography(
    headlineLarge = TextStyle(
        color = VelviLinText,
        fontSize = 30.sp,
        lineHeight = 36.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = ArgentumSans,
    ),
    headlineMedium = TextStyle(
        color = VelviLinText,
        fontSize = 24.sp,
        lineHeight = 30.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = ArgentumSans,
    ),
    titleLarge = TextStyle(
        color = VelviLinText,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = ArgentumSans,
    ),
    titleMedium = TextStyle(
        color = VelviLinText,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ArgentumSans,
    ),
    titleSmall = TextStyle(
        color = VelviLinText,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = ArgentumSans,
    ),
    bodyLarge = TextStyle(
        color = VelviLinText,
        fontSize = 16.sp,
        lineHeight = 23.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = ArgentumSans,
    ),
    bodyMedium = TextStyle(
        color = VelviLinText,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = ArgentumSans,
    ),
    bodySmall = TextStyle(
        color = VelviLinText,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = ArgentumSans,
    ),
    labelLarge = TextStyle(
        color = VelviLinText,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ArgentumSans,
    ),
    labelMedium = TextStyle(
        color = VelviLinText,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = ArgentumSans,
    ),
    labelSmall = TextStyle(
        color = VelviLinText,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = ArgentumSans,
    ),
)

@Composable
internal fun VelviLinTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = VelviLinColors,
        typography = VelviLinTypography,
    ) {
        // Gives icons, and text whose style leaves color unspecified, a default color until a
        // nested Surface or provider replaces it.
        CompositionLocalProvider(LocalContentColor provides VelviLinText) {
            AndroidAppBackground(content)
        }
    }
}

/**
 * This color is not in VelviLinColors, so no Material component picks it up; code can reach it
 * only by name.
 */
val VelviLinSupportTeal = Color(0xFF40D1AB)

// The training screen's display and body faces; the app ships only Argentum Sans, so both use it.
val PlayfairDisplay: FontFamily get() = ArgentumSans
val InterFontFamily: FontFamily get() = ArgentumSans

/** Type sizes the training screen sets directly: Title 1 as in VelviLinReferenceType.title, Callout 16sp. */
object MobileTokens {
    val TypeTitle1 = VelviLinReferenceType.title.fontSize
    val TypeCallout = 16.sp
}
