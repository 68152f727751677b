/*
 * Renders an editor for the viewer's guessed role at each seat of a live game, one row per seat
 * with a pill that cycles that seat's guess. The guess stays with the caller: each tap builds an
 * updated copy of it and hands that copy to onChange, so the shown roles change only if the caller
 * passes the new guess back in.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidViewerGuess
import app.velvilin.android.network.AndroidViewerRole
import app.velvilin.android.network.cycleViewerRole
import app.velvilin.android.network.title

@Composable
fun AndroidGamesLiveRoleGuesses(
    game: AndroidLiveGame,
    guess: AndroidViewerGuess,
    onChange: (AndroidViewerGuess) -> Unit,
) {
    // Without players, fall back to the ten default seats
    val seats = game.players.map { it.seatNumber }.ifEmpty { (1..10).toList() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Роли рядом с ЛХ", style = MaterialTheme.typography.titleSmall)
        // Seats come in player order, and duplicate seat numbers would give duplicate rows sharing
        // one map entry.
        seats.forEach { seat ->
            val role = guess.roles[seat]
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$seat", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // When cycleViewerRole returns null the seat is removed from the map rather than
                // stored as null. The test tag falls back to Red's name when no role is set.
                VelviLinPill(role?.title() ?: "Роль", selected = role != null, onClick = {
                    val next = cycleViewerRole(role)
                    onChange(guess.copy(roles = if (next == null) guess.roles - seat else guess.roles + (seat to next)))
                }, modifier = Modifier.testTag(AndroidUiTags.viewerRole(seat, (role ?: AndroidViewerRole.Red).name.lowercase())))
            }
        }
    }
}
