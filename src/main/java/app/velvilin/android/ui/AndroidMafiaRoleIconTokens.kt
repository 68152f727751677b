/*
 * Holds the sheriff's own icon palette, which androidMafiaRoleIconPalette uses instead of the Red
 * team colours.
 */
package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color

object AndroidMafiaRoleIconTokens {
    val sheriff = AndroidMafiaRolePalette(
        foreground = Color(0xFFFFC72E),
        badgeSurface = Color(0x24FFC72E),
        badgeOutline = Color(0xA6FFC72E),
    )
}
