/*
 * Builds the Compose pieces of a club history screen: a number formatter, empty and error states,
 * a count tile, and one card each for a tournament, a standing, a player and a hall-of-fame entry.
 * Each row card is drawn with VelviLinCard, either directly or through HistoryCard. The functions
 * hold no state and render only the values passed in. Opening a tournament and retrying are
 * lambdas supplied by callers.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidClubHistoryHallEntry
import app.velvilin.android.network.AndroidClubHistoryPlayer
import app.velvilin.android.network.AndroidClubHistoryTournament
import java.text.NumberFormat
import java.util.Locale

/**
 * Uses Russian-locale grouping and a decimal comma, keeping at most two fraction digits. For
 * example, 1234.567 becomes "1 234,57", where the space is the locale's own grouping character. A
 * null value becomes a dash.
 */
internal fun historyNumber(value: Double?): String {
    if (value == null) return "—"
    return NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
        maximumFractionDigits = 2
    }.format(value)
}

@Composable
internal fun HistoryCard(content: @Composable ColumnScope.() -> Unit) {
    VelviLinCard(content = content)
}

@Composable
internal fun HistoryEmpty(title: String, body: String) {
    EmptyInfoCard(title, body)
}

@Composable
internal fun HistoryError(message: String, retry: () -> Unit) {
    HistoryCard {
        Text(message, color = MaterialTheme.colorScheme.error)
        VelviLinPrimaryButton("Повторить", retry, Modifier.testTag("history-retry"))
    }
}

@Composable
internal fun HistoryMetric(value: Int, title: String, modifier: Modifier) {
    VelviLinCard(modifier) {
        Text(value.toString(), style = MaterialTheme.typography.headlineSmall)
        Text(title, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun HistoryTournamentRow(row: AndroidClubHistoryTournament, open: () -> Unit) {
    // Putting the id in the test tag lets UI tests pick out one tournament, and the whole card
    // calls open when tapped.
    VelviLinCard(Modifier.testTag("history-tournament-${row.id}"), onClick = open) {
        // Any sourceKind other than "rating" is labelled as a club tournament.
        Text(
            if (row.sourceKind == "rating") "Годовой рейтинг" else "Турнир клуба",
            style = MaterialTheme.typography.labelLarge,
        )
        Text(row.title, style = MaterialTheme.typography.titleMedium)
        // Any status other than "ongoing" is shown as finished.
        Text(if (row.status == "ongoing") "Идёт сейчас" else "Завершён")
        // The start date may be blank or the literal text "null"; show it only when it is a real value.
        if (row.startsOn.isNotBlank() && row.startsOn != "null") Text(row.startsOn)
        Text("Игроки: ${row.participants} · Победители: ${row.winners} · Номинации: ${row.nominations}", style = MaterialTheme.typography.bodySmall)
        Text("Открыть таблицу →", color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun HistoryStandingRow(
    rank: Int,
    name: String,
    lines: List<String>,
) {
    HistoryCard {
        Text("#$rank · $name", style = MaterialTheme.typography.titleMedium)
        lines.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
internal fun HistoryPlayerRow(row: AndroidClubHistoryPlayer) {
    HistoryCard {
        // Because rank is nullable, the prefix is dropped when it is missing: rank 3 gives "#3 ·
        // Name", and null gives just "Name".
        Text("${row.rank?.let { "#$it · " }.orEmpty()}${row.name}", style = MaterialTheme.typography.titleMedium)
        Text("Участия: ${row.appearances} · Победы: ${row.wins} · Топ-3: ${row.top3}")
        Text("Номинации: ${row.nominations} · Лучшее место: ${row.bestRank}")
        // A null percentile shows as "—%".
        Text("Позиция: ${historyNumber(row.averageFinishPercentile)}%", color = MaterialTheme.colorScheme.primary)
        // The hint about remaining appearances is shown only to players who do not yet qualify.
        if (!row.qualified) {
            Text("До зачёта ещё ${row.appearancesUntilQualified} участий", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun HistoryHallRow(row: AndroidClubHistoryHallEntry) {
    HistoryCard {
        Text(row.name, style = MaterialTheme.typography.titleMedium)
        Text("Победы: ${row.wins} · Номинации: ${row.nominations}")
        // An empty labels list still produces a blank text line.
        Text(row.labels.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}
