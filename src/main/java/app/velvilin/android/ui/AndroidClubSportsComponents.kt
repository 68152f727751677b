/*
 * Renders club-sports screen pieces in Jetpack Compose: the current player's place card, a leaders
 * podium, an expandable rating row per player, and a tournament card. Each composable reads fields
 * from the network player or tournament models. Numbers pass through the private formatters at the
 * end, which drop trailing zeros, add a plus sign to positive values and map status codes to
 * Russian labels. The only local state is a rating row's expanded flag, saved per player id. Test
 * tags on the cards and rows let UI tests find them.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidClubSportsPlayer
import app.velvilin.android.network.AndroidClubSportsTournament
import java.text.DecimalFormat
import kotlin.math.abs

@Composable
fun AndroidClubSportsMyPosition(player: AndroidClubSportsPlayer) {
    VelviLinCard(Modifier.testTag("club_sports_my_position")) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null rank shows a bullet instead; toString turns either the number or the bullet
            // into text.
            Text((player.rank ?: "•").toString(), style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text("Ваше место", style = MaterialTheme.typography.titleMedium)
                // Qualified players see games and wins; others see how many more are needed before
                // they enter the rating.
                Text(
                    if (player.qualified) "${player.gamesPlayed} игр · ${player.wins} побед"
                    else "Ещё ${player.gamesUntilQualified} до рейтинга",
                    color = velviLinMuted
                )
            }
            // A missing delta shows nothing. A zero delta is formatted as "0" with no sign and
            // uses the muted color.
            player.ratingDelta?.let { delta ->
                Text(
                    clubSportsSigned(delta),
                    color = when {
                        delta > 0 -> velviLinGreen
                        delta < 0 -> velviLinGold
                        else -> velviLinMuted
                    }
                )
            }
        }
    }
}

@Composable
fun AndroidClubSportsPodium(players: List<AndroidClubSportsPlayer>) {
    VelviLinCard(Modifier.testTag("club_sports_podium")) {
        Text("Лидеры клуба", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each player gets an equal-weight column in list order. The list length is not capped
            // here, so the caller decides how many leaders appear.
            players.forEach { player ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AndroidIdentityMark(player.name, logoUrl = player.avatarUrl)
                    Text(player.name, maxLines = 2, style = MaterialTheme.typography.labelMedium)
                    // The text color comes from the rank through clubSportsPodiumColor, so only
                    // the top three get medal colors.
                    Text(
                        clubSportsNumber(player.ratingPoints),
                        color = clubSportsPodiumColor(player.rank),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
fun AndroidClubSportsRatingRow(player: AndroidClubSportsPlayer) {
    // Keying by player.id resets the flag when the row is reused for another player.
    // rememberSaveable keeps it across activity recreation.
    var expanded by rememberSaveable(player.id) { mutableStateOf(false) }
    // The clickable covers the whole column, so a tap on any part of the row toggles the
    // breakdown.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(vertical = 8.dp)
            .testTag(AndroidUiTags.clubSportsRatingRow(player.id)),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text((player.rank ?: "•").toString(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            AndroidIdentityMark(player.name, logoUrl = player.avatarUrl)
            Column(Modifier.weight(1f)) {
                Text(player.name, style = MaterialTheme.typography.titleSmall)
                Text(if (player.qualified) "${player.gamesPlayed} игр · ${player.wins} побед" else "ещё ${player.gamesUntilQualified}", color = velviLinMuted)
            }
            Text(clubSportsNumber(player.ratingPoints), fontWeight = FontWeight.Bold)
            // This label mirrors the expanded flag and offers the opposite action.
            Text(if (expanded) "Скрыть" else "Почему", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        if (expanded) {
            AndroidClubSportsMetric("Сумма очков", clubSportsNumber(player.totalPoints))
            AndroidClubSportsMetric("Среднее", clubSportsNumber(player.averagePoints))
            AndroidClubSportsMetric("WinRate", "${clubSportsNumber(player.winRatePercent)}%")
            AndroidClubSportsMetric("Лучшие ходы", player.bestMoveMarks.toString())
            AndroidClubSportsMetric("Допы", clubSportsSigned(player.bonusPoints))
            // Taking abs and prefixing a typographic minus yields a single minus whether the
            // penalty is stored as positive or negative; exactly 0.0 shows "0".
            AndroidClubSportsMetric("Штрафы", if (player.penaltyPoints == 0.0) "0" else "−${clubSportsNumber(abs(player.penaltyPoints))}")
            // This line only displays the fields; it does not compute ratingPoints. For total
            // 12.5, wins 3 and games 5 it reads "12.5 × 3 побед ÷ 5 игр = ", followed by whatever
            // ratingPoints holds.
            Text(
                "${clubSportsNumber(player.totalPoints)} × ${player.wins} побед ÷ ${player.gamesPlayed} игр = ${clubSportsNumber(player.ratingPoints)}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun AndroidClubSportsMetric(title: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(title, color = velviLinMuted, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AndroidClubSportsTournamentCard(tournament: AndroidClubSportsTournament, onOpen: () -> Unit) {
    // Tapping anywhere on the card calls onOpen.
    VelviLinCard(onClick = onOpen, modifier = Modifier.testTag(AndroidUiTags.clubSportsTournament(tournament.key))) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(tournament.title, style = MaterialTheme.typography.titleMedium)
                Text(tournament.sourceLabel, color = velviLinMuted)
            }
            // Only "ongoing" is green. Any status other than "ongoing" or "upcoming" is labelled
            // finished.
            Text(
                clubSportsStatus(tournament.status),
                color = if (tournament.status == "ongoing") velviLinGreen else velviLinMuted
            )
        }
        // The game count falls back in order: sourceGameCount if present, else exactGameCount if
        // above zero, else a dash. For example, a null source with exact 0 shows "— игр".
        Text("${tournament.sourceGameCount ?: tournament.exactGameCount.takeIf { it > 0 }?.toString() ?: "—"} игр · ${tournament.participantCount} игроков · ${tournament.awardCount} наград")
        clubSportsEvidence(tournament)?.let {
            Text(it, color = velviLinMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

private fun clubSportsNumber(value: Double): String {
    // The pattern keeps at most two decimals and no trailing zeros, so 3.456 gives "3.46" and 4.0
    // gives "4". The default locale decides the decimal separator.
    return DecimalFormat("0.##").format(value)
}

private fun clubSportsSigned(value: Double): String {
    // Only positive values get "+". Negative values already carry the formatter's minus, and zero
    // stays unsigned.
    val sign = if (value > 0) "+" else ""
    return sign + clubSportsNumber(value)
}

private fun clubSportsStatus(value: String): String = when (value) {
    "ongoing" -> "Идёт"
    "upcoming" -> "Скоро"
    else -> "Завершён"
}

/**
 * Ranks 1 to 3 map to gold, silver-grey and bronze-like colors. Any other rank, including null,
 * falls back to blue.
 */
private fun clubSportsPodiumColor(rank: Int?): Color {
    return when (rank) {
        1 -> velviLinGold
        2 -> Color(0xFFD7DBE7)
        3 -> Color(0xFFC78252)
        else -> velviLinBlue
    }
}

// Describes how many of the tournament's games have protocols available; null when none do.
private fun clubSportsEvidence(tournament: AndroidClubSportsTournament): String? {
    // Without a positive exact count there is no evidence line, even when sourceGameCount is
    // known.
    if (tournament.exactGameCount <= 0) {
        return null
    }
    // With exact 8 and source 10 the text reads "8 из 10 игр…". With source 8 it claims a full
    // set, and with no source it reads "8 игр с протоколом…".
    return tournament.sourceGameCount
        ?.let { sourceCount ->
            if (sourceCount == tournament.exactGameCount) {
                "Полный набор протоколов VelviLin"
            } else {
                "${tournament.exactGameCount} из $sourceCount игр доступны в протоколах VelviLin"
            }
        }
        ?: "${tournament.exactGameCount} игр с протоколом VelviLin"
}
