/*
 * Draws a circular role badge. A palette chosen from the role's name fills and outlines the
 * circle. A role-specific glyph, tinted with the palette's foreground colour, sits centred inside
 * it. Mafia, Don and Sheriff use drawable images, while Civilian uses the stock person icon.
 */
package app.velvilin.android.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.velvilin.android.R
import app.velvilin.android.ui.androidMafiaRoleIconPalette
import app.velvilin.shared.SportsMafiaRole

@Composable
internal fun AndroidJudgeRoleBadge(
    role: SportsMafiaRole,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) {
    // The palette lookup receives the enum constant's name string, not the role itself.
    val palette = androidMafiaRoleIconPalette(role.name)
    // Clip comes before background so the fill is circular. The border draws a 1 dp outline on the
    // same circle shape.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.badgeSurface)
            .border(1.dp, palette.badgeOutline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Every role constant is handled here with no else branch, so a new role needs its own
        // glyph case.
        when (role) {
            SportsMafiaRole.Mafia -> {
                // Glyphs scale with the badge. At the default 22 dp, the pistol is about 15.8 dp
                // (22 × 0.72). Because contentDescription is null, screen readers skip it.
                Image(
                    painter = painterResource(id = R.drawable.role_mafia_pistol),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.72f),
                    colorFilter = ColorFilter.tint(palette.foreground),
                )
            }

            SportsMafiaRole.Don -> {
                Image(
                    painter = painterResource(id = R.drawable.role_don_ring),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.72f),
                    colorFilter = ColorFilter.tint(palette.foreground),
                )
            }

            // The star is drawn smaller, at 0.55 of the badge, which is 12.1 dp at the default
            // size.
            SportsMafiaRole.Sheriff -> {
                Image(
                    painter = painterResource(id = R.drawable.role_sheriff_star),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.55f),
                    colorFilter = ColorFilter.tint(palette.foreground),
                )
            }

            // Icon takes the tint directly instead of a ColorFilter. At 0.59 of 22 dp, the icon is
            // about 13 dp.
            SportsMafiaRole.Civilian -> {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.59f),
                    tint = palette.foreground,
                )
            }
        }
    }
}
