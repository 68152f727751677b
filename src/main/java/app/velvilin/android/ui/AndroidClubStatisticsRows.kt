/*
 * Draws the club statistics list rows and formats their numbers and dates. The player row shows an
 * identity mark, the name, a subtitle that depends on qualification, and a rating column. The game
 * row is a card with the game label, a winner badge, an event line and a date and player-count
 * line. Both row composables read only their argument and share no state. Numbers go through
 * clubDecimal, and dates go through formatClubStatisticsDate, which never throws.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidClubStatsGame
import app.velvilin.android.network.AndroidClubStatsPlayer

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

@Composable
fun AndroidClubPlayerRow(player: AndroidClubStatsPlayer) {
    Row(
        Modifier.fillMaxWidth().testTag("club-statistics-player-${player.id}").padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The mark shows the rank when there is one and the name otherwise. A blank avatar URL
        // becomes an empty string.
        AndroidIdentityMark(player.rank?.toString() ?: player.name, "", player.avatarUrl?.takeIf { it.isNotBlank() }.orEmpty())
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(player.name, maxLines = 1, style = VelviLinReferenceType.systemSubheadline.copy(fontWeight = FontWeight.SemiBold))
            // The three states of isQualified pick the subtitle. Qualified joins whichever stats
            // exist, so 12, 5 and 41.666 give "12 игр · 5 побед · 41,67%". Not qualified shows the
            // games still needed. Null gives an empty string, and the blank check below then hides
            // the text.
            val subtitle = when (player.isQualified) {
                true -> listOfNotNull(player.gamesPlayed?.let { "$it игр" }, player.wins?.let { "$it побед" }, player.winRatePercent?.let { "${clubDecimal(it)}%" }).joinToString(" · ")
                false -> player.gamesUntilQualified?.let { "Ещё $it игр до рейтинга" }.orEmpty()
                null -> ""
            }
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.systemCaption)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
            // Only an explicit false forces a dash. A null qualification still shows the points
            // when they exist, and missing points also show a dash.
            val value = if (player.isQualified == false) "—" else player.ratingPoints?.let { clubDecimal(it) } ?: "—"
            Text(value, style = VelviLinReferenceType.systemHeadline.copy(fontWeight = FontWeight.Bold))
            Text("рейтинг", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.systemCaption)
        }
    }
}

@Composable
fun AndroidClubGameRow(game: AndroidClubStatsGame) {
    VelviLinCard(
        Modifier.testTag("club-statistics-game-${game.id}"),
        tone = VelviLinCardTone.Ios,
        contentPadding = 14.dp,
        cornerRadius = 22.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(game.gameLabel ?: game.title, Modifier.weight(1f), maxLines = 1, style = VelviLinReferenceType.systemHeadline)
                val winner = game.winningTeam
                if (winner != null) {
                    val tint = winnerTint(winner)
                    Text(
                        winnerTitle(winner),
                        Modifier.background(tint.copy(alpha = 0.14f), CircleShape).padding(horizontal = 7.dp, vertical = 4.dp),
                        color = tint,
                        style = VelviLinReferenceType.systemCaption2.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
            // The order of the checks matters. An archive source wins over hasEventProtocol, and a
            // null hasEventProtocol falls through to eventTitle.
            val eventTitle = when {
                game.source == "club_archive" -> "Историческая игра из архива"
                game.hasEventProtocol == false -> "Игровой вечер не привязан"
                else -> game.eventTitle ?: "Без игрового вечера"
            }
            Text(eventTitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = VelviLinReferenceType.systemSubheadline)
            val date = game.playedAt?.let { formatClubStatisticsDate(it, archive = game.source == "club_archive") }
            // An empty player list leaves the count out, so the line may hold the date alone.
            val players = game.players.takeIf { it.isNotEmpty() }?.let { "${it.size} игроков" }
            // When neither a date nor a count exists, no caption is drawn at all.
            listOfNotNull(date, players).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.systemCaption)
            }
        }
    }
}

/**
 * The match ignores case. Any other value, including an unknown one, reads as a civilian win.
 */
private fun winnerTitle(team: String): String = when (team.lowercase()) {
    "mafia" -> "Победа мафии"
    "draw" -> "Ничья"
    else -> "Победа мирных"
}

/**
 * One tint serves both the badge text and its 14% alpha background.
 */
private fun winnerTint(team: String) = androidMafiaRolePalette(team).foreground

/**
 * The pattern keeps at most two fraction digits and drops trailing zeros, and Russian symbols use
 * a comma. So 41.666 gives "41,67" and 1500.0 gives "1500".
 */
fun clubDecimal(value: Double): String = DecimalFormat("0.##", DecimalFormatSymbols(Locale("ru", "RU"))).format(value)

// Falls back to the raw ISO text when parsing fails.
fun formatClubStatisticsDate(iso: String, archive: Boolean = false): String = runCatching {
    if (archive) {
        // For archive games, a full timestamp is moved into Moscow time before the time of day is
        // dropped. A plain date is parsed as it is.
        val date = if (iso.contains('T')) Instant.parse(iso).atZone(ZoneId.of("Europe/Moscow")).toLocalDate() else LocalDate.parse(iso)
        date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("ru")))
    } else {
        // Other games need a full instant with a zone and are shown in the device's default time
        // zone. If parsing fails, the fallback swaps T for a space and trims any trailing Z.
        SimpleDateFormat("d MMM yyyy, HH:mm", Locale("ru")).format(Date(Instant.parse(iso).toEpochMilli()))
    }
}.getOrDefault(iso.replace('T', ' ').trimEnd('Z'))
