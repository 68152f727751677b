/*
 * Renders a card of a player's games: a header with the title and a total count, one row per
 * PlayerProgressGame separated by dividers, and an optional button to load more. Paging is driven
 * entirely by the caller, since the list only reflects isPaging and canLoadMore and calls
 * onLoadMore. Each row formats the score with a sign and the device locale, tints score, role and
 * result, and switches between stacked and side-by-side layouts by width and font scale. Dates
 * arrive as raw strings and are parsed with several fallbacks, so a row always shows some date
 * text.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.client.playerProgress.PlayerProgressGame
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The total is shown exactly as passed in and is not derived from games.size, so the header can
 * count more games than are currently rendered.
 */
@Composable
fun AndroidPlayerStatisticsGameList(
    games: List<PlayerProgressGame>,
    total: Int,
    isPaging: Boolean,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    title: String = "История игр"
) {
    VelviLinCard(
        modifier = Modifier.testTag("statistics.games"),
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        spacing = 12.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighting the title makes it take the remaining width, which pushes the total
            // caption to the trailing edge.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = VelviLinReferenceType.title3
            )
            Text(
                text = "Всего · $total",
                modifier = Modifier.testTag("statistics.games.total"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.caption
            )
        }
        // With an empty list, total decides the message: a positive total means games exist but
        // none are loaded yet, while zero means there are no confirmed games.
        if (games.isEmpty()) {
            Text(
                text = if (total > 0) "Загруженные игры появятся здесь." else "Подтверждённых игр пока нет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.subheadline
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                games.forEachIndexed { index, game ->
                    StatisticsGameRow(game)
                    // Dividers go only between rows, so three games get two dividers and a single
                    // game gets none.
                    if (index < games.lastIndex) {
                        HorizontalDivider(color = Color.White.copy(alpha = 0.1f), thickness = 1.dp)
                    }
                }
            }
        }
        // While isPaging is true the button stays visible but disabled and shows a loading label,
        // so repeated taps cannot call onLoadMore again before the current page finishes.
        if (canLoadMore) {
            VelviLinCompactSecondaryButton(
                label = if (isPaging) "Загружаем игры…" else "Показать ещё игры",
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("statistics.more"),
                enabled = !isPaging,
                onClick = onLoadMore
            )
        }
    }
}

@Composable
private fun StatisticsGameRow(game: PlayerProgressGame) {
    // Score text and role name are computed once and shared by both layouts and by the score's
    // accessibility description.
    val score = formatStatisticsScore(game.scorePoints)
    val role = statisticsRoleName(game.role)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("statistics_game_${game.id}")
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Narrow screens and large font scales get the stacked layout.
            val stacked = maxWidth < 380.dp || LocalConfiguration.current.fontScale >= 1.3f
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (stacked) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = game.label,
                            style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold)
                        )
                        Text(
                            text = score,
                            modifier = Modifier.semanticsScore(score),
                            color = statisticsScoreTint(game.scorePoints),
                            style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        RoleLabel(game, role)
                        ResultLabel(game)
                        Text(
                            text = statisticsGameDate(game.playedAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = VelviLinReferenceType.caption
                        )
                    }
                } else {
                    // The label takes the weight so a long game label wraps before it can push the
                    // score off the trailing edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = game.label,
                            modifier = Modifier.weight(1f),
                            style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold)
                        )
                        Text(
                            text = score,
                            modifier = Modifier.semanticsScore(score),
                            color = statisticsScoreTint(game.scorePoints),
                            style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoleLabel(game, role)
                        ResultLabel(game)
                        // The date takes whatever width the role and result labels leave over.
                        Text(
                            text = statisticsGameDate(game.playedAt),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = VelviLinReferenceType.caption
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RoleLabel(game: PlayerProgressGame, role: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the Text beside it already names the role in the
        // same tint.
        Icon(
            imageVector = statisticsRoleIcon(game.role),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = statisticsRoleTint(game.role)
        )
        Text(
            text = role,
            color = statisticsRoleTint(game.role),
            style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

@Composable
private fun ResultLabel(game: PlayerProgressGame) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A win shows a trophy icon and teal tint; any other result shows a gamepad in the muted
        // variant colour.
        Icon(
            imageVector = if (game.isWinner) Icons.Default.EmojiEvents else Icons.Default.Gamepad,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (game.isWinner) velviLinSupportTeal else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = if (game.isWinner) "Победа" else "Без победы",
            color = if (game.isWinner) velviLinSupportTeal else MaterialTheme.colorScheme.onSurfaceVariant,
            style = VelviLinReferenceType.caption
        )
    }
}

/**
 * Gives the score node a spoken description that prefixes the formatted value with a label, so the
 * signed number is not read on its own; mergeDescendants is false, so child semantics are not
 * merged into it.
 */
private fun Modifier.semanticsScore(value: String): Modifier {
    return this.semantics(mergeDescendants = false) {
        contentDescription = "Очки $value"
    }
}

/**
 * Builds a formatter for the current default locale on every call, keeping up to two fraction
 * digits and dropping trailing zeros. For example, in an English locale 3.456 becomes "+3.46", 2.0
 * becomes "+2" and -1.5 becomes "-1.5"; a German locale gives "+3,46".
 */
private fun formatStatisticsScore(value: Double): String {
    val formatter = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }
    val formatted = formatter.format(value)
    // Only positive values get an explicit plus, because the formatter already adds the minus
    // sign. Zero has no sign, and a tiny positive value such as 0.001 rounds to "+0".
    return if (value > 0) "+$formatted" else formatted
}

/**
 * The tint keeps the same three-way split as the sign: teal above zero, red below it, and muted
 * for zero; NaN fails both comparisons and is also muted.
 */
private fun statisticsScoreTint(value: Double): Color =
    when {
        value > 0 -> velviLinSupportTeal
        value < 0 -> Color(0xFFFF4D4D)
        else -> velviLinMuted
    }

/**
 * Blank or whitespace-only input yields the unknown-date text before any parsing is tried.
 */
private fun statisticsGameDate(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return "Дата неизвестна"
    val locale = Locale.getDefault()
    val zone = ZoneId.systemDefault()
    val dateTime = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .withZone(zone)
    val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    // Parsing is tried from most to least specific. Instant.parse handles UTC timestamps ending in
    // Z, and OffsetDateTime covers timestamps with a numeric offset, which Instant.parse may
    // reject.
    val instant = runCatching { Instant.parse(trimmed) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(trimmed).toInstant() }.getOrNull()
    // A full timestamp is shown in the device's zone, with a medium-length date and a short time.
    if (instant != null) return dateTime.format(instant)
    // A plain ISO date is formatted as a date alone, with no zone conversion. Any other text is
    // returned trimmed but otherwise unchanged, so a bad value never throws here.
    return runCatching { LocalDate.parse(trimmed).format(date) }.getOrNull() ?: trimmed
}
