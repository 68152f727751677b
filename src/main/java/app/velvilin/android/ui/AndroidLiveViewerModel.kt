/*
 * Holds a viewer's guess for one game as Compose state and writes every change through the save
 * callback. seat and note both go through replace, so the state and storage always change
 * together.
 */
package app.velvilin.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidViewerGuess
import app.velvilin.android.network.toggleViewerSeat
import app.velvilin.android.session.loadViewerGuess
import app.velvilin.android.session.saveViewerGuess

class AndroidLiveViewerModel(
    load: () -> AndroidViewerGuess,
    private val save: (AndroidViewerGuess) -> Unit,
) {
    /**
     * load runs once, at construction; after that, changes come only through replace.
     */
    var guess by mutableStateOf(load())
        private set

    fun replace(next: AndroidViewerGuess) {
        guess = next
        save(next)
    }

    /**
     * Seat toggles are ignored unless open is true.
     */
    fun seat(seat: Int, open: Boolean) {
        if (open) replace(guess.copy(seats = toggleViewerSeat(guess.seats, seat)))
    }

    fun note(value: String) = replace(guess.copy(note = value))

    companion object {
        // A preview guess is used as is and never persisted.
        fun live(context: Context, gameId: String, preview: AndroidViewerGuess?) =
            AndroidLiveViewerModel(
                load = { preview ?: loadViewerGuess(context, gameId) },
                save = { next ->
                    if (preview == null) saveViewerGuess(context, gameId, next)
                },
            )
    }
}
