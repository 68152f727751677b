/*
 * Renders the two detail screens of the training section: one for a glossary term and one for a
 * master class. Each screen is a column with 12 dp spacing that opens with a back button calling
 * the caller's onBack, so navigation stays with the caller. The master-class screen adds an
 * optional subtitle and a metadata line. It then shows either a button that hands the video
 * address to the system or a placeholder text.
 */
package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidGlossaryTerm
import app.velvilin.android.network.AndroidMasterClass

@Composable
fun AndroidTrainingTermReader(
    term: AndroidGlossaryTerm,
    onBack: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both readers use the same "training_back" test tag, so a UI test finds the back button
        // on either screen with one lookup.
        TextButton(onClick = onBack, modifier = Modifier.testTag("training_back")) { Text("Назад") }
        Text(term.term, style = MaterialTheme.typography.headlineMedium)
        Text(
            term.definition,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
fun AndroidTrainingMasterReader(
    item: AndroidMasterClass,
    onBack: () -> Unit,
) {
    // Read here because the onClick lambda below is not a composable scope and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack, modifier = Modifier.testTag("training_back")) { Text("Назад") }
        Text("Мастер-класс", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Text(
            item.title,
            modifier = Modifier.testTag(AndroidUiTags.trainingMaster(item.id)),
            style = MaterialTheme.typography.headlineMedium,
        )
        if (item.subtitle.isNotBlank()) {
            Text(item.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Joins only the parts present: 45 minutes and a padded instructor name give "45 мин · "
        // plus the trimmed name, 0 minutes drops the first part and a blank name drops the second.
        val meta = listOfNotNull(
            item.durationMinutes.takeIf { it > 0 }?.let { "$it мин" },
            item.instructor.trim().takeIf { it.isNotEmpty() },
        ).joinToString(" · ")
        // With both parts missing the joined string is empty and the line is skipped.
        if (meta.isNotEmpty()) {
            Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A blank or whitespace-only URL shows the placeholder text instead of the button.
        if (item.videoUrl.isNotBlank()) {
            VelviLinPrimaryButton(
                title = "Открыть видео",
                modifier = Modifier.testTag("training_master_video"),
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.videoUrl)))
                },
            )
        } else {
            Text(
                "Видео готовится к публикации",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
