/*
 * Renders the live-game view: a status block saying whether the judge has opened roles with the
 * newest event, and one row per seat with a number badge, a name and a role chip.
 * AndroidGamesLiveNow picks the event with the highest sequence number and formats it through
 * displayText with the rolesOpen flag. AndroidGamesLiveSeat gets one colour from liveRoleTint and
 * reuses it at different alphas for the badge background, the badge number and the role chip.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLivePlayer
import app.velvilin.android.network.displayText

@Composable
fun AndroidGamesLiveNow(
    events: List<AndroidLiveEvent>,
    rolesOpen: Boolean,
    finished: Boolean,
) {
    if (rolesOpen) {
        Text("Судья открыл роли", color = velviLinGreen, fontWeight = FontWeight.Bold)
    } else {
        Text("Роли пока закрыты", fontWeight = FontWeight.Bold)
        Text(
            "Они появятся здесь сразу после команды судьи.",
            color = velviLinMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Events need not arrive sorted, because the highest sequenceNumber is picked here; an empty
    // list shows neither the "Итог"/"Сейчас" header nor any event text.
    events.maxByOrNull { it.sequenceNumber }?.let { event ->
        Text(
            if (finished) "Итог" else "Сейчас",
            color = if (finished) velviLinMuted else velviLinRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(event.displayText(rolesOpen), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun AndroidGamesLiveSeat(player: AndroidLivePlayer, role: String) {
    // The tint depends on both the internal role key and the shown label, so a hidden label
    // overrides any role colour.
    val tint = liveRoleTint(player.role, role)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag(AndroidUiTags.gamesLiveSeat(player.seatNumber)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(player.seatNumber.toString(), color = tint, fontWeight = FontWeight.Black)
        }
        Text(
            "${player.seatNumber}. ${player.name.ifBlank { "Место ${player.seatNumber}" }}",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            role,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(tint.copy(alpha = 0.16f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = tint,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The label check runs first, so a hidden label gives the muted colour even for a known key: role
 * "sheriff" with label "Роль скрыта" yields velviLinMuted, not velviLinGold. Keys not listed also
 * fall back to muted.
 */
private fun liveRoleTint(role: String, label: String): Color =
    when {
        label == "Роль скрыта" -> velviLinMuted
        role == "don" -> Color.White
        role == "mafia" -> Color.White.copy(alpha = 0.88f)
        role == "sheriff" -> velviLinGold
        role == "civilian" -> Color(0xFFFF614D)
        else -> velviLinMuted
    }
