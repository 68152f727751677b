/*
 * Maps a role string to a team and that team to a colour palette, with the sheriff alone getting
 * its own icon palette.
 */
package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Input is trimmed and lowercased first, so " Don " and "MAFIA" both map to Black. Any unlisted
 * string, including an empty one, is Unknown.
 */
fun androidMafiaTeamForRole(role: String): AndroidMafiaTeam =
    when (role.trim().lowercase()) {
        "don", "black", "mafia" -> AndroidMafiaTeam.Black
        "sheriff", "civilian", "red", "civilians", "citizen" -> AndroidMafiaTeam.Red
        else -> AndroidMafiaTeam.Unknown
    }

fun androidMafiaRolePalette(role: String): AndroidMafiaRolePalette =
    when (androidMafiaTeamForRole(role)) {
        AndroidMafiaTeam.Red -> AndroidMafiaRolePalette(
            foreground = Color(0xFFFF6152),
            badgeSurface = Color(0x29FF6152),
            badgeOutline = Color(0x99FF6152),
        )
        AndroidMafiaTeam.Black -> AndroidMafiaRolePalette(
            foreground = Color(0xFFE2E5EB),
            badgeSurface = Color(0xFF252830),
            badgeOutline = Color(0xFF9298A5),
        )
        // Unknown roles fall back to the shared neutral theme colours.
        AndroidMafiaTeam.Unknown -> AndroidMafiaRolePalette(
            foreground = velviLinMuted,
            badgeSurface = velviLinSurfaceRaised,
            badgeOutline = velviLinCardStroke,
        )
    }

fun androidMafiaRoleIconPalette(role: String): AndroidMafiaRolePalette =
    when {
        // Only the icon palette singles out the sheriff; androidMafiaRolePalette still treats the
        // sheriff as Red.
        role.trim().equals("sheriff", ignoreCase = true) -> AndroidMafiaRoleIconTokens.sheriff
        else -> androidMafiaRolePalette(role)
    }
