/*
 * Collects shared Compose text styles in one singleton, each base style built by type from two
 * numbers and an optional weight. The system-prefixed and navigation styles reuse a base style and
 * replace only its font family with SansSerif, so editing a base style also changes every variant
 * derived from it.
 */
package app.velvilin.android.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object VelviLinReferenceType {
    val largeTitle: TextStyle = type(34, 41, FontWeight.Bold)
    val title: TextStyle = type(28, 34, FontWeight.Bold)
    val title2: TextStyle = type(22, 28, FontWeight.Bold)
    val title3: TextStyle = type(20, 25, FontWeight.SemiBold)
    val headline: TextStyle = type(17, 22, FontWeight.SemiBold)
    val body: TextStyle = type(17, 23)
    val subheadline: TextStyle = type(15, 20)
    val footnote: TextStyle = type(13, 18)
    val caption: TextStyle = type(12, 16, FontWeight.Medium)
    val caption2: TextStyle = type(11, 14, FontWeight.Medium)
    val display38: TextStyle = type(38, 46, FontWeight.ExtraBold)
    /**
     * Derived styles must stay below their base styles, because object properties initialize in
     * declaration order and an earlier reference would read an uninitialized value.
     */
    val navigationTitle: TextStyle = largeTitle.copy(fontFamily = FontFamily.SansSerif)
    val inlineNavigationTitle: TextStyle = headline.copy(fontFamily = FontFamily.SansSerif)
    val systemHeadline: TextStyle = headline.copy(fontFamily = FontFamily.SansSerif)
    val systemSubheadline: TextStyle = subheadline.copy(fontFamily = FontFamily.SansSerif)
    val systemCaption: TextStyle = caption.copy(fontFamily = FontFamily.SansSerif)
    val systemCaption2: TextStyle = caption2.copy(fontFamily = FontFamily.SansSerif)
    val systemFootnote: TextStyle = footnote.copy(fontFamily = FontFamily.SansSerif)
    val systemBody: TextStyle = body.copy(fontFamily = FontFamily.SansSerif)
    val systemTitle2: TextStyle = title2.copy(fontFamily = FontFamily.SansSerif)
    val systemTitle3: TextStyle = title3.copy(fontFamily = FontFamily.SansSerif)
    @get:JvmName("getCaptionStyle") val Caption: TextStyle get() = caption
    @get:JvmName("getSubheadlineStyle") val Subheadline: TextStyle get() = subheadline
    @get:JvmName("getTitle2Style") val Title2: TextStyle get() = title2
    @get:JvmName("getDisplay38Style") val Display38: TextStyle get() = display38

    /** A base style in the app's Argentum Sans: size and line height in sp, Regular unless a weight is given. */
    private fun type(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontFamily = ArgentumSans, fontSize = size.sp, lineHeight = lineHeight.sp, fontWeight = weight)
}
