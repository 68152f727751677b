/*
 * Shows a dialog listing saved game snapshots, each as a tappable row with its title, result and
 * creation time. Tapping a row hands that snapshot's id to onOpen. The close button and outside
 * taps both go to onDismiss. The dialog holds no state of its own; the caller owns the list and
 * decides whether opening a game also closes the dialog.
 */
package app.velvilin.android.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaGameSnapshot

import java.text.DateFormat
import java.util.Date

@Composable
fun AndroidJudgeResultHistoryDialog(
    games: List<SportsMafiaGameSnapshot>,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonContent) },
        title = completedGamesTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With an empty list only this placeholder is shown, because the loop below then
                // draws nothing.
                if (games.isEmpty()) {
                    Text("Здесь появятся сохранённые результаты игр.")
                }
                // Each row gets a test tag built from the snapshot id, so ids should be unique for
                // tests to find a single row.
                games.forEach { snapshot ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(snapshot.id) }
                            .padding(vertical = 8.dp)
                            .testTag(AndroidUiTags.judgeResultSaved(snapshot.id)),
                    ) {
                        Text(snapshot.title)
                        // A null winningTeam falls back to a generic finished label. Seconds are
                        // widened to Long before multiplying by 1000 so that, for example,
                        // 1,700,000,000 s becomes 1,700,000,000,000 ms without overflowing.
                        Text(
                            text = (snapshot.winningTeam?.let { winningTeamTitle(it) } ?: "Игра завершена") +
                                " \u00b7 " +
                                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                    .format(Date(snapshot.createdAtEpochSeconds.toLong() * 1000)),
                        )
                    }
                }
            }
        },
    )
}
