/*
 * Renders a player's results summary as one vertical column: a scope caption, an optional notice,
 * fallback messages when data is incomplete or missing, rating and rank comparisons, and a
 * per-game list only when the summary covers a complete evening. Every branch is chosen from the
 * summary's nullable fields and its complete-evening flag. Games are shown in the order given,
 * with no sorting or filtering. Test tags on the column and the notice let UI tests find them.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.client.playerProgress.PlayerHomeSummary
import app.velvilin.client.playerProgress.PlayerProgressGame

import java.util.Locale

@Composable
fun AndroidPlayerHomeBreakdown(
    summary: PlayerHomeSummary,
    games: List<PlayerProgressGame>,
    notice: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().testTag("home.results.breakdown"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Зачёт · ${summary.scopeLabel}",
            style = VelviLinReferenceType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (notice != null) Text(notice,
            style = VelviLinReferenceType.footnote,
            modifier = Modifier.testTag("home.data.notice"))
        // This warning and the per-game list at 52 never appear together, because both depend on
        // isCompleteEvening.
        if (!summary.isCompleteEvening) Text("Показаны последние подтверждённые игры. Это не полный итог вечера.")
        if (summary.rank == null) Text("Место в рейтинге пока недоступно.")
        // Copying the properties into locals lets Kotlin smart-cast them to non-null inside the
        // checks below.
        val rating = summary.rating
        val previous = summary.previousRating
        val delta = summary.ratingDelta
        // Nothing is shown when rating is null; if previous or delta is missing, the unavailable
        // message replaces the comparison line.
        if (rating != null) {
            if (previous != null && delta != null) {
                Text("Рейтинг: ${signedPoints(previous)} → ${signedPoints(rating)} · ${signedPoints(delta)}")
            } else Text("Сравнение с предыдущим рейтингом пока недоступно.")
        }
        // A null current rank already shows the message at 41, while a missing previous rank shows
        // nothing here.
        if (summary.rank != null && summary.previousRank != null)
            Text("Место: №${summary.previousRank} → №${summary.rank}")
        if (summary.isCompleteEvening) games.forEach { game ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(game.label, style = VelviLinReferenceType.subheadline, modifier = Modifier.weight(1f))
                    // A score of 0 counts as non-negative and gets the teal colour; only negative
                    // scores use the error colour.
                    Text(signedPoints(game.scorePoints),
                        color = if (game.scorePoints >= 0) velviLinSupportTeal else MaterialTheme.colorScheme.error,
                        style = VelviLinReferenceType.footnote)
                }
                // Lowercasing with Locale.ROOT makes "DON" or "Mafia" match the same as lowercase;
                // unknown roles show their raw text and blank roles show a placeholder.
                val role = when (game.role.lowercase(Locale.ROOT)) {
                    "don" -> "Дон"
                    "mafia" -> "Мафия"
                    "sheriff" -> "Шериф"
                    "civilian" -> "Мирный"
                    else -> game.role.ifBlank { "Роль не указана" }
                }
                Text("${formatProgressDate(game.playedAt)} · $role · ${if (game.isWinner) "Победа" else "Без победы"}",
                    style = VelviLinReferenceType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A divider follows every game, including the last one.
                Divider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f))
            }
        }
    }
}
