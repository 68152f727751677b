package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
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

@Composable
internal fun AndroidEventCancellationHistorySection(
    model: AndroidEventCancellationModel,
) {
    val groups = model.receiptGroups
    // With both lists empty the section renders nothing and returns before its state is
    // remembered.
    if (groups.visible.isEmpty() && groups.archived.isEmpty()) return
    // History starts collapsed; the flag survives recomposition but resets if the section leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading appears only above directly shown receipts; settled ones go under the
        // toggle.
        if (groups.visible.isNotEmpty()) {
            Text(
                "Отменённые вечера",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            groups.visible.forEach { AndroidEventCancellationReceiptCard(model, it) }
        }
        if (groups.archived.isNotEmpty()) {
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.testTag("games.event.cleanup.history"),
            ) {
                // The collapsed label shows the archived count, so three archived receipts read
                // "История отмен · 3".
                Text(
                    if (expanded) {
                        "Скрыть историю отмен"
                    } else {
                        "История отмен · ${groups.archived.size}"
                    },
                )
            }
            if (expanded) {
                // Archived cards are composed only while expanded.
                groups.archived.forEach { AndroidEventCancellationReceiptCard(model, it) }
            }
        }
    }
}
