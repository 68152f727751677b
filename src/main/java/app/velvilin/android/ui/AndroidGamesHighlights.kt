/*
 * Renders roster highlights as one card: a fixed title, an optional headline, one HighlightLine
 * per general item, then a personal section only when personal items exist. HighlightLine stacks
 * an item's title over its text and skips blank parts, so an item with both blank still adds an
 * empty column.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidHighlightItem
import app.velvilin.android.network.AndroidRosterHighlights

/**
 * Карточка с интересными фактами о составе: заголовок, общие моменты
 * и, если они есть, персональный блок — одна колонка текста.
 */
@Composable
fun AndroidGamesHighlights(highlights: AndroidRosterHighlights) {
    // The test tag lets UI tests find the card.
    VelviLinCard(modifier = Modifier.testTag("games_highlights")) {
        Text("Интересное о составе", style = MaterialTheme.typography.titleMedium)
        // isNotBlank also skips whitespace-only headlines, not just empty ones.
        if (highlights.headline.isNotBlank()) {
            Text(
                text = highlights.headline,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        highlights.items.forEach { item -> HighlightLine(item = item) }
        // An empty personal list hides both the subtitle and its items. A blank personalTitle
        // falls back to the default label.
        if (highlights.personalItems.isNotEmpty()) {
            // Персональный блок отделён заголовком от общей сводки сверху.
            Text(
                text = highlights.personalTitle.ifBlank { "Для вас" },
                modifier = Modifier.testTag("games_highlights_personal"),
                style = MaterialTheme.typography.titleSmall,
            )
            highlights.personalItems.forEach { item -> HighlightLine(item = item) }
        }
    }
}

@Composable
private fun HighlightLine(item: AndroidHighlightItem) {
    // Two dp separate an item's title from its text.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (item.title.isNotBlank()) {
            Text(text = item.title, style = MaterialTheme.typography.titleSmall)
        }
        if (item.text.isNotBlank()) {
            Text(
                text = item.text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
