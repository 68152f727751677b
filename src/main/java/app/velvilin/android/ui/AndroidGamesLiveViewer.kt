/*
 * Renders the viewer panel for a live game: a ten-seat picker for the viewer's best-move guess, a
 * count of picked seats, role guesses, a free-text note and the game table in viewer mode. All
 * guess state lives in a viewer model kept per game id and preview. Its current guess drives the
 * pills, the counter and the note, and taps and edits go back through the model's seat, replace
 * and note methods. Whether the picker can be edited is worked out on every recomposition from the
 * game's live status and the event list.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidViewerGuess
import app.velvilin.android.network.isViewerBestMoveOpen

@Composable
fun AndroidGamesLiveViewer(
    game: AndroidLiveGame,
    events: List<AndroidLiveEvent> = emptyList(),
    preview: AndroidViewerGuess? = null,
) {
    val context = LocalContext.current
    // Keyed on game id and preview, so a new model is built only when one of them changes.
    // Otherwise the same instance survives recomposition and the guess is not reset.
    val viewer = remember(game.id, preview) { AndroidLiveViewerModel.live(context, game.id, preview) }
    val guess = viewer.guess
    // Derived fresh from status and events rather than stored, so a newly arrived event can close
    // the picking window on the next recomposition.
    val editable = isViewerBestMoveOpen(game.liveStatus, events)
    Column(
        modifier = Modifier.fillMaxWidth().testTag("games_live_viewer"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Мирный зритель", style = MaterialTheme.typography.titleMedium)
        Text(
            if (editable) "До второго игрового дня можно зафиксировать свой ЛХ." else "Окно ЛХ закрыто: второй игровой день уже начался.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("Лучший ход зрителя", style = MaterialTheme.typography.titleSmall)
        // Each click lambda is remembered per viewer, seat and editable, which keeps its identity
        // stable. The editable flag is also passed into seat, besides disabling the pill.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            (1..10).forEach { seat ->
                VelviLinPill(
                    title = seat.toString(),
                    selected = guess.seats.contains(seat),
                    onClick = remember(viewer, seat, editable) { { viewer.seat(seat, editable) } },
                    modifier = Modifier.testTag(AndroidUiTags.viewerSeat(seat)),
                    enabled = editable,
                )
            }
        }
        // The denominator is fixed at 3, so two picked seats shows "2/3".
        Text("${guess.seats.size}/3 ЛХ", color = MaterialTheme.colorScheme.onSurfaceVariant)
        AndroidGamesLiveRoleGuesses(game = game, guess = guess, onChange = viewer::replace)
        VelviLinField(
            value = guess.note,
            onValueChange = viewer::note,
            modifier = Modifier.testTag("games_live_viewer_note"),
            label = "Заметка",
            singleLine = false,
        )
        AndroidGamesLiveTable(game = game, spectator = true)
    }
}
