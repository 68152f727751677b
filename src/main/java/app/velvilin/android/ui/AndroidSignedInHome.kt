/*
 * Renders the signed-in home section: a header row linking to all clubs, a tappable card for the
 * member's home club, and a judge-mode button shown only when the session allows it.
 * AndroidSignedInHome picks one club role from the session and builds the card's title, subtitle
 * and logo name from it, falling back to session fields and then fixed placeholder text. The club
 * name and logo settings are passed to HomeClubLogo, which draws initials and then an optional
 * remote logo on top. Navigation happens only through the callbacks passed in, and no state is
 * kept between recompositions.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.roleTitle

/**
 * The default values let callers leave out club navigation, evening text and logo data. A null
 * onOpenClub makes the card's tap go to onOpenClubs instead.
 */
@Composable
fun AndroidSignedInHome(
    session: AndroidSession,
    onOpenJudgeMode: () -> Unit,
    onOpenClubs: () -> Unit = {},
    nextEvening: String = "",
    logoUrl: String = "",
    logoBackground: String = "dark",
    onOpenClub: (() -> Unit)? = null,
) {
    // Prefer the role in the home club, otherwise fall back to the first known role.
    val role = session.clubRoles.firstOrNull { it.clubId == session.homeClubId }
        ?: session.clubRoles.firstOrNull()
    Column(
        modifier = Modifier.fillMaxWidth().testTag("home_club_card"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Мой клуб",
                modifier = Modifier.weight(1f),
                style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.Bold),
            )
            TextButton(
                onClick = onOpenClubs,
                modifier = Modifier.testTag("home_all_clubs"),
            ) {
                Text("Все клубы")
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowForward,
                    contentDescription = "Все клубы",
                )
            }
        }
        VelviLinCard(
            modifier = Modifier.testTag("home.my-club-card"),
            tone = VelviLinCardTone.Ios,
            padding = 16.dp,
            spacing = 12.dp,
            radius = 22.dp,
        ) {
            // The whole row is one click target. Because of the onOpenClubs fallback, the card can
            // always be tapped, even when no club-specific handler is given.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenClub ?: onOpenClubs),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no role and a blank home club name, the logo gets the name "Клуб", so its
                // initials come out as "КЛ".
                HomeClubLogo(
                    name = role?.clubName ?: session.homeClubName.ifBlank { "Клуб" },
                    logoUrl = logoUrl,
                    logoBackground = logoBackground,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Uses the same lookup order as the logo name: the role's club name first,
                    // then session.homeClubName, then a placeholder saying no club is assigned
                    // yet.
                    Text(
                        role?.clubName ?: session.homeClubName.ifBlank { "Клуб ещё не назначен" },
                        maxLines = 2,
                        style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.Bold),
                    )
                    // A non-blank nextEvening always wins. Otherwise the text is the role title
                    // plus the count of all roles across every club, so three roles gives "<title>
                    // · 3 рол.". If there is no role at all, a hint about Club OS is shown
                    // instead.
                    Text(
                        if (nextEvening.isBlank()) role?.let {
                            "${it.roleTitle()} · ${session.clubRoles.size} рол."
                        } ?: "Роли появятся после назначения в Club OS." else nextEvening,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        style = VelviLinReferenceType.subheadline,
                    )
                }
                Text(
                    "›",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // The button appears only when judgeClubCount is positive, so a zero or negative count
        // hides it.
        if (session.judgeClubCount > 0) {
            VelviLinPrimaryButton(
                title = "Открыть Judge Mode",
                onClick = onOpenJudgeMode,
                modifier = Modifier.testTag("home_open_judge"),
            )
        }
    }
}

@Composable
private fun HomeClubLogo(name: String, logoUrl: String, logoBackground: String) {
    // Only the exact string "light" selects the light tile. Any other value, including the default
    // "dark", gives a black background with white initials.
    val light = logoBackground == "light"
    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (light) Color(0xFFF7F8FC) else Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Takes the first two characters of the trimmed name and uppercases them, so "  mafia"
        // becomes "MA". A blank name yields "КЛ".
        val initials = name.trim().take(2).uppercase().ifBlank { "КЛ" }
        Text(
            initials,
            color = if (light) MaterialTheme.colorScheme.primary else Color.White,
            style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.Bold),
        )
        // The photo is drawn after the initials inside the Box, so it sits on top of them. When
        // logoUrl is blank, only the initials show.
        if (logoUrl.isNotBlank()) {
            AndroidIdentityPhoto(
                url = logoUrl,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
