/*
 * Holds the colors for a role: a foreground, plus a badge fill and outline.
 */
package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color

data class AndroidMafiaRolePalette(
    val foreground: Color,
    val badgeSurface: Color,
    val badgeOutline: Color,
)
