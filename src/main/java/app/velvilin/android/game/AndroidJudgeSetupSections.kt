/*
 * Composable pieces of the judge's game-setup screen, plus a date formatter they share. Each
 * composable reads AndroidJudgeSetupUiState or a list of AndroidJudgeEvent and reports user
 * actions only through callbacks, usually passing an event id, so the caller owns all navigation
 * and state changes. The only local state is the expand flag of the advanced section.
 * setupEventSubtitle turns an event's scheduledAt and timezone into a short Russian date label and
 * never throws.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.VelviLinCard
import app.velvilin.android.ui.VelviLinCardTone
import app.velvilin.android.ui.VelviLinPrimaryButton
import app.velvilin.android.ui.VelviLinReferenceType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Full-width primary button. Its label shows a preparing text while state.loadingRoster is true,
 * and it stays disabled until state.canOpenTable allows opening the table.
 */
@Composable
fun AndroidJudgeSetupStartButton(state: AndroidJudgeSetupUiState, onOpenTable: () -> Unit) {
    VelviLinPrimaryButton(
        if (state.loadingRoster) "Готовлю состав…" else "Открыть стол",
        onOpenTable,
        Modifier.fillMaxWidth().testTag("judge_setup_start"),
        enabled = state.canOpenTable,
    )
}

/**
 * Lists unfinished events as cards, each showing a title, a date-only subtitle and one action
 * button.
 */
@Composable
fun AndroidJudgeUnfinishedSection(
    events: List<AndroidJudgeEvent>,
    localContinuationEventIds: Set<String>,
    previewOnly: Boolean,
    onContinue: (String) -> Unit,
) {
    // An empty list renders nothing, not even the section headline.
    if (events.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Незавершённые игры", style = VelviLinReferenceType.systemHeadline)
        events.forEach { event ->
            Card(
                modifier = Modifier.fillMaxWidth().testTag(AndroidUiTags.judgeUnfinishedEvent(event.id)),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f).padding(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(event.title, style = VelviLinReferenceType.systemSubheadline)
                        Text(setupEventSubtitle(event, includeTime = false), color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.systemFootnote)
                    }
                    OutlinedButton(onClick = { onContinue(event.id) }, modifier = Modifier.padding(vertical = 6.dp), enabled = !previewOnly) {
                        // Only the label depends on whether the id is in
                        // localContinuationEventIds. Both labels call onContinue with the same id,
                        // so the caller decides what continuing means for that event.
                        Text(if (event.id in localContinuationEventIds) "Продолжить" else "Журнал клуба", style = VelviLinReferenceType.systemFootnote)
                    }
                }
            }
        }
    }
}

/**
 * Collapsible section with a training entry and the other events of the selected club.
 */
@Composable
fun AndroidJudgeSetupAdvanced(state: AndroidJudgeSetupUiState, onSelectEvent: (String) -> Unit, onOpenTraining: () -> Unit) {
    // The expand flag lives only in this composition, so it starts collapsed again whenever the
    // composable leaves and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Keeps events of the selected club and drops any id listed in currentEventIds or
    // unfinishedEventIds, so events already shown elsewhere are not repeated here.
    val prepared = state.events.filter { it.clubId == state.selectedClubId && it.id !in state.currentEventIds && it.id !in state.unfinishedEventIds }
    VelviLinCard(tone = VelviLinCardTone.Ios, spacing = 4.dp, padding = 16.dp) {
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.fillMaxWidth().testTag("judge_setup_advanced_toggle"),
            content = { Text("ЕЩЁ", style = VelviLinReferenceType.systemSubheadline, modifier = Modifier.fillMaxWidth()) },
        )
        if (expanded) {
            // The empty notice does not replace the training button, which is still drawn below
            // it.
            if (prepared.isEmpty()) Text("Подготовленных вечеров нет", Modifier.padding(12.dp), style = VelviLinReferenceType.systemFootnote)
            // Training stays visible but disabled while the state is preview-only.
            TextButton(onClick = onOpenTraining, enabled = !state.isPreviewOnly, content = { Text("Тренировка", style = VelviLinReferenceType.systemSubheadline, modifier = Modifier.fillMaxWidth()) })
            prepared.forEach { event ->
                TextButton(onClick = { onSelectEvent(event.id) }, modifier = Modifier.fillMaxWidth().testTag(AndroidUiTags.judgeAdvancedEvent(event.id))) {
                    // Events flagged prepared get a prefix before their title; other events show
                    // the bare title.
                    Text(if (event.prepared) "Подготовленная игра · ${event.title}" else event.title, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Any failure, such as an unparseable scheduledAt, is caught by the outer runCatching and yields
 * the fallback label instead of an exception.
 */
fun setupEventSubtitle(event: AndroidJudgeEvent, includeTime: Boolean = true): String = runCatching {
    // An unknown or invalid timezone id falls back to Moscow time. For example, an instant at
    // 16:00 UTC then formats with hour 19.
    val zone = runCatching { ZoneId.of(event.timezone) }.getOrDefault(ZoneId.of("Europe/Moscow"))
    // With includeTime false only day and abbreviated month are shown. The Russian locale controls
    // the month names.
    Instant.parse(event.scheduledAt).atZone(zone).format(DateTimeFormatter.ofPattern(if (includeTime) "d MMM, HH:mm" else "d MMM", Locale("ru")))
}.getOrDefault("Дата не указана")
