/*
 * Holds the sheriff's own icon palette, which androidMafiaRoleIconPalette uses instead of the Red
 * team colours.
 */
package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color

object AndroidMafiaRoleIconTokens {
    val sheriff = AndroidMafiaRolePalette(
        foreground = Color(0xFFFFC72E),
        containerFill = Color(0x24FFC72E),
        stroke = Color(0xA6FFC72E),
    )
}
