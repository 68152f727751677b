/*
 * Renders a lesson's media list as two groups. Items passing isVisual become image figures stacked
 * in a column, each with an optional title and caption. Items passing isReference become buttons
 * under one fixed heading, and each button opens its link through the platform URI handler. The
 * top composable splits the list with two filters and calls each group's renderer only when that
 * group is non-empty, so an empty list draws nothing.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidLearningMedia
import app.velvilin.android.network.isReference
import app.velvilin.android.network.isVisual
import app.velvilin.android.network.velviLinPublicUrl

@Composable
fun AndroidTrainingMedia(media: List<AndroidLearningMedia>) {
    val visuals = media.filter(AndroidLearningMedia::isVisual)
    // An item matching neither predicate is not shown at all, and one matching both appears in
    // both groups.
    val references = media.filter(AndroidLearningMedia::isReference)
    if (visuals.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            visuals.forEach { AndroidTrainingFigure(it) }
        }
    }
    if (references.isNotEmpty()) {
        AndroidTrainingReferences(references)
    }
}

@Composable
private fun AndroidTrainingFigure(media: AndroidLearningMedia) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (media.title.isNotBlank()) {
            Text(media.title, style = MaterialTheme.typography.titleMedium)
        }
        // The title doubles as the accessibility description and is passed as null, not as an
        // empty string, when it is blank.
        AndroidRemoteImage(
            url = media.url,
            contentDescription = media.title.takeIf(String::isNotBlank),
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(18.dp)),
        )
        if (media.caption.isNotBlank()) {
            Text(media.caption, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AndroidTrainingReferences(references: List<AndroidLearningMedia>) {
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Официальный документ", style = MaterialTheme.typography.titleMedium)
        // When velviLinPublicUrl yields null, the button is disabled and its click does nothing. A
        // blank title falls back to showing the raw url as the button text.
        references.forEach { reference ->
            val publicUrl = velviLinPublicUrl(reference.url)
            VelviLinSecondaryButton(
                text = reference.title.ifBlank { reference.url },
                onClick = { publicUrl?.let(uriHandler::openUri) },
                enabled = publicUrl != null,
            )
            if (reference.caption.isNotBlank()) {
                Text(reference.caption, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
