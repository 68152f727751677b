/*
 * Shows an error message beside a retry action, or nothing while the error is null; the message
 * takes the width the action leaves over.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** A load error with a retry action; draws nothing while there is no error. */
@Composable
fun AndroidTrainingLoadStatus(
    error: String?,
    retryTag: String,
    onRetry: () -> Unit,
) {
    // Only null hides the row; an empty string still draws it, with a blank message and the retry
    // action.
    if (error == null) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the message the width left after the action, so a long error wraps
        // instead of pushing the action out.
        Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        VelviLinInlineAction(title = "Повторить", onClick = onRetry, modifier = Modifier.testTag(retryTag))
    }
}
