/*
 * Builds the profile header card from the session, an optional stats row and optional player
 * progress. AndroidProfileHero derives the club name, the rank title, its tint and a 0–1 progress
 * fraction. It passes them down to ProfileAvatarFrame, which layers the photo or AvatarFallback,
 * scrims, rings, a progress track, a ClubCrest and a rank badge. Below the frame come the nickname
 * and ProfileHeroBadge chips. Values flow one way into stateless private composables, so each
 * recomposition recomputes everything from the parameters.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.playerProgress.PlayerProgressSnapshot

/**
 * Callers can inject content under the avatar through avatarActions and react to the corner button
 * through onEdit. Both default to doing nothing, so the card renders with only a session.
 */
@Composable
fun AndroidProfileHero(
    session: AndroidSession,
    stats: AndroidStatsRow? = null,
    onEdit: () -> Unit = {},
    progress: PlayerProgressSnapshot? = null,
    avatarActions: @Composable () -> Unit = {},
) {
    // A blank home club name falls back to the first club role's name. With no roles the result is
    // an empty string, which the chip and the crest later replace with their own defaults.
    val club = session.homeClubName.ifBlank { session.clubRoles.firstOrNull()?.clubName.orEmpty() }
    // Null progress gives false because the `== true` turns a null let-result into false.
    // Otherwise the badge chip is earned by having metrics at all or by at least one recorded
    // appearance.
    val hasEarnedProfileRank = progress?.let { current ->
        current.metrics != null || (current.history?.appearances ?: 0) > 0
    } == true
    // This uses a different test than hasEarnedProfileRank. Example: metrics present,
    // gamesUntilQualified = 3 and appearances = 0 shows the rank chip, but with the non-club title
    // and the fixed blue tint.
    val isClubPlayer = progress?.let { current ->
        current.gamesUntilQualified == 0 || (current.history?.appearances ?: 0) > 0
    } == true
    // The title and tint chosen here feed both the avatar frame (gradients, ring, badge) and the
    // rank chip, so they always agree.
    val profileRankTitle = if (isClubPlayer) "Игрок клуба" else "Новичок"
    val profileRankTint = if (isClubPlayer) VelviLinBlue else Color(0xFF4573FF)
    // Example: gamesPlayed 6 with qualificationGames 10 gives 0.6. A value of 12 of 10 gives 1.2,
    // which is clamped to 1. A target of 0, or missing metrics, gives 0, which avoids dividing by
    // zero.
    val profileRankProgress = progress?.metrics?.let { metrics ->
        val target = progress.qualificationGames
        if (target > 0) (metrics.gamesPlayed.toFloat() / target.toFloat()).coerceIn(0f, 1f) else 0f
    } ?: 0f
    // The session avatar wins over the stats avatar. If both are blank, the empty string makes
    // ProfileAvatarFrame draw the initial-letter fallback.
    val avatarUrl = session.avatarUrl.ifBlank { stats?.avatarUrl.orEmpty() }
    // The test tags set here and below are the hooks UI tests use to find each part of the hero.
    VelviLinCard(modifier = Modifier.testTag("profile_hero"), tone = VelviLinCardTone.Ios, horizontalPadding = 16.dp, verticalPadding = 12.dp, cornerRadius = 28.dp) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProfileAvatarFrame(
                    name = session.displayName,
                    avatarUrl = avatarUrl,
                    clubName = club,
                    clubLogoUrl = session.homeClubLogoUrl,
                    clubLogoBackground = session.homeClubLogoBackground,
                    rankTitle = profileRankTitle,
                    rankTint = profileRankTint,
                    rankProgress = profileRankProgress,
                    showRankBadge = true,
                )
                // The injected actions sit between the avatar frame and the nickname, inside the
                // column's 7 dp spacing.
                avatarActions()
                Text(
                    text = session.displayName,
                    modifier = Modifier.fillMaxWidth().testTag("profile.hero.nickname"),
                    style = VelviLinReferenceType.Title2.copy(
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.SansSerif,
                    ),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                androidx.compose.foundation.layout.FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The club chip is always present. The rank chip is added in front of it only
                    // when the rank is earned.
                    if (hasEarnedProfileRank) {
                        ProfileHeroBadge(profileRankTitle, profileRankTint, rank = true)
                    }
                    // An empty club name shows the uppercased app name instead, so the row never
                    // renders an empty chip.
                    ProfileHeroBadge(club.ifBlank { "VelviLin" }.uppercase(), VelviLinSupportTeal, rank = false)
                }
            }
            // This button is declared after the Column in the same Box, so it draws on top of the
            // content, pinned to the top-right corner. Clicks are forwarded unchanged to onEdit.
            IconButton(
                onClick = onEdit,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(VelviLinBackground.copy(alpha = 0.58f))
                    .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
                    .testTag("profile_edit_open"),
            ) {
            }
        }
    }
}

/**
 * The rank badge and club crest sit outside the clipped 196 dp box, aligned to the 218 dp outer
 * box. Because of that, their negative offsets are not cut off by the rounded clip.
 */
@Composable
private fun ProfileAvatarFrame(
    name: String,
    avatarUrl: String,
    clubName: String,
    clubLogoUrl: String,
    clubLogoBackground: String,
    rankTitle: String,
    rankTint: Color,
    rankProgress: Float,
    showRankBadge: Boolean,
) {
    val frameShape = RoundedCornerShape(34.dp)
    Box(
        modifier = Modifier.fillMaxWidth().height(218.dp).testTag("profile.hero.avatar-frame"),
        contentAlignment = Alignment.Center,
    ) {
        // This is a translucent 16 dp halo, 6 dp taller than the clipped frame. It shows as a soft
        // rim around the frame's edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(202.dp)
                .border(16.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(38.dp)),
        )
        // The sweep starts and ends on rankTint, so the ring colour wraps around without a visible
        // seam.
        val crestRingBrush = Brush.sweepGradient(
            listOf(
                rankTint,
                VelviLinViolet.copy(alpha = 0.78f),
                Color.White.copy(alpha = 0.6f),
                rankTint,
            ),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(196.dp)
                .clip(frameShape)
                .background(Brush.linearGradient(listOf(
                    VelviLinBackground,
                    rankTint.copy(alpha = 0.42f),
                    VelviLinViolet.copy(alpha = 0.52f),
                ))),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box stacks later children on top. The order is photo or fallback, then the darkening
            // scrim, the tint glow, the hairline border, the crest ring and finally the progress
            // track.
            if (avatarUrl.isNotBlank()) {
                AndroidRemoteImage(url = avatarUrl, contentDescription = "Аватар игрока, $rankTitle", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else AvatarFallback(name, rankTint)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.12f), rankTint.copy(alpha = 0.10f), VelviLinBackground.copy(alpha = 0.72f))))
            )
            // The radius is in pixels, not dp, so the glow's size varies with screen density.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.radialGradient(listOf(rankTint.copy(alpha = 0.40f), Color.Transparent), radius = 360f))
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(1.dp, Color.White.copy(alpha = 0.22f), frameShape),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(6.dp, crestRingBrush, frameShape),
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Rank progress track; the filled part follows rankProgress.
                Box(
                    modifier = Modifier
                        .size(width = 96.dp, height = 3.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.16f)),
                ) {
                    // The fractional width is applied first. The following fillMaxSize then only
                    // stretches the height to the 3 dp track. For example, 0.6 fills 57.6 dp of
                    // the 96 dp track, and 0 draws no fill.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth(rankProgress)
                            .fillMaxSize()
                            .background(Color.White.copy(alpha = 0.78f)),
                    )
                }
            }
        }
        // The crest is offset up and inward so it overlaps the frame's bottom-left corner.
        ClubCrest(clubName = clubName, logoUrl = clubLogoUrl, logoBackground = clubLogoBackground, modifier = Modifier.align(Alignment.BottomStart).offset(16.dp, (-14).dp))
        // AndroidProfileHero always passes true, so the shield badge is always drawn at the
        // bottom-right.
        if (showRankBadge) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset((-18).dp, (-14).dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(rankTint, VelviLinViolet.copy(alpha = 0.84f))))
                    .border(1.dp, Color.White.copy(alpha = 0.28f), CircleShape)
                    .testTag("profile.hero.rank-badge"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
            }
        }
    }
}

@Composable
private fun AvatarFallback(name: String, tint: Color) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(
                VelviLinBackground,
                tint.copy(alpha = 0.64f),
                VelviLinViolet.copy(alpha = 0.56f),
                VelviLinBackground,
            ))),
        contentAlignment = Alignment.Center,
    ) {
        // The text shows the first non-space character, uppercased. For example, "  night" shows
        // "N", and a blank name shows "M".
        Text(name.trim().take(1).uppercase().ifBlank { "M" }, style = VelviLinReferenceType.Display38, color = Color.White.copy(alpha = 0.92f))
    }
}

@Composable
private fun ClubCrest(clubName: String, logoUrl: String, logoBackground: String, modifier: Modifier = Modifier) {
    // Only the exact value "light" gives a white disc. Any other value, including an empty one,
    // gives a near-opaque black disc.
    Box(
        modifier = modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(if (logoBackground == "light") Color.White else Color.Black.copy(alpha = 0.96f))
            .border(1.dp, Color.White.copy(alpha = 0.28f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The initials (the first two characters, or "MS" when blank) are drawn first. When a logo
        // URL exists, the image is drawn above them in the same Box and covers them with a 35 dp
        // circle.
        Text(clubName.trim().take(2).uppercase().ifBlank { "MS" }, style = VelviLinReferenceType.Caption.copy(fontWeight = FontWeight.Black), color = VelviLinSupportTeal, maxLines = 1)
        if (logoUrl.isNotBlank()) AndroidRemoteImage(url = logoUrl, contentDescription = null, modifier = Modifier.size(35.dp).clip(CircleShape), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun ProfileHeroBadge(title: String, tint: Color, rank: Boolean) {
    // Padding comes before clip and background, so the outer 3 dp is a transparent gap between
    // chips. The inner padding after the border spaces the content.
    Row(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .clip(CircleShape)
            .background(
                Brush.horizontalGradient(
                    if (rank) listOf(tint.copy(alpha = 0.72f), VelviLinViolet.copy(alpha = 0.62f))
                    else listOf(Color.White.copy(alpha = 0.075f), Color.White.copy(alpha = 0.075f))
                ),
            )
            .border(1.dp, tint.copy(alpha = if (rank) 0.35f else 0.26f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rank chips get a star glyph and white text on a tinted gradient. Club chips get a tinted
        // shield and tinted text on a flat, faint white fill.
        if (rank) {
            Text("✦", style = VelviLinReferenceType.Caption.copy(fontWeight = FontWeight.Black), color = Color.White)
        } else {
            Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(13.dp), tint = tint)
        }
        Text(
            title,
            style = VelviLinReferenceType.Caption.copy(fontWeight = FontWeight.Black),
            color = if (rank) Color.White else tint,
            maxLines = 1,
        )
    }
}
