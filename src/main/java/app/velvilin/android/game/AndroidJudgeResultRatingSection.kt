/*
 * Renders a collapsible card for a finished game that lists every player with their site rating
 * and their points from this game. Ratings come from the passed rating state and are matched to
 * players by name after trimming and lowercasing. Points come from
 * SportsMafiaCompletedGameReducer.pointBreakdown. The loading and failure flags only add status
 * lines, and player rows are still drawn under them. onRefresh is only wired to a button, so the
 * caller decides how reloading happens.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.shared.SportsMafiaCompletedGameReducer
import app.velvilin.shared.SportsMafiaGameSnapshot

import java.util.Locale

@Composable
internal fun AndroidJudgeResultRatingSection(
    game: SportsMafiaGameSnapshot,
    rating: AndroidJudgeResultRatingState,
    onRefresh: () -> Unit,
) {
    // The remember key is game.id, so the card goes back to collapsed when a different game is
    // passed. It keeps its open or closed state across recompositions of the same game.
    var showDetails by remember(game.id) { mutableStateOf(false) }
    // Titles are normalized the same way as player names, so " Anna " and "anna" share the key
    // "anna". If two rows normalize to the same key, associateBy keeps the last one.
    val ratingsByName = rating.rows.associateBy { it.title.trim().lowercase(Locale.ROOT) }
    Column(
        modifier = Modifier
            .widthIn(max = 920.dp)
            .fillMaxWidth()
            .background(Color(0xFF1B2943), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Рейтинг VelviLin",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(if (showDetails) "Скрыть" else "Показать")
            }
        }
        Text(
            "Текущий рейтинг сайта и очки этой игры",
            color = Color.White.copy(alpha = 0.58f),
        )
        // The refresh button, status lines and player rows are composed only while the card is
        // expanded.
        if (showDetails) {
            TextButton(onClick = onRefresh) { Text("Обновить") }
            Text(
                "Рейтинг обновится после передачи результата.",
                color = Color.White.copy(alpha = 0.6f),
            )
            if (rating.loading) {
                Text("Загружаем рейтинг…", color = Color.White.copy(alpha = 0.7f))
            }
            // This is checked separately from loading, so both messages can show at once.
            if (rating.failed) {
                Text("Рейтинг пока недоступен. Протокол игры сохранён отдельно.", color = Color(0xFFFFB4AB))
            }
            // sortedBy returns a new list, so game.players keeps its own order.
            game.players.sortedBy { it.seatNumber }.forEach { player ->
                val ratingRow = ratingsByName[player.name.trim().lowercase(Locale.ROOT)]
                val breakdown = SportsMafiaCompletedGameReducer.pointBreakdown(game, player.id)
                // When no breakdown is returned, the row shows zero points instead of leaving the
                // column blank.
                val points = breakdown?.total ?: 0.0
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "№${player.seatNumber} ${player.name}",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                    )
                    // When no rating row matches the player's name, a dash is shown.
                    Text("Р. ${ratingRow?.value ?: "—"}", color = Color(0xFF8FAEFF))
                    // Locale.US forces a dot as the decimal separator, and %+ always prints a
                    // sign. For example, 1.25 shows "+1.3" and 0.0 shows "+0.0".
                    Text(
                        "Σ ${String.format(Locale.US, "%+.1f", points)}",
                        color = Color.White.copy(alpha = 0.72f),
                    )
                }
            }
        }
    }
}
