/*
 * Supports a live viewer's guesses: role guesses cycle none, Red, Black, Sheriff and back to none
 * with Russian titles, while seat toggling and best-move checks convert to list and shared-event
 * forms for LiveViewerPolicy.
 */
package app.velvilin.android.network

import app.velvilin.client.live.LiveViewerPolicy

/** A viewer's guess for one game: best-move seats, a free note and a role per seat; empty by default. */
data class AndroidViewerGuess(
    val seats: Set<Int> = emptySet(),
    val note: String = "",
    val roles: Map<Int, AndroidViewerRole> = emptyMap(),
)

internal fun cycleViewerRole(current: AndroidViewerRole?): AndroidViewerRole? =
    when (current) {
        null -> AndroidViewerRole.Red
        AndroidViewerRole.Red -> AndroidViewerRole.Black
        AndroidViewerRole.Black -> AndroidViewerRole.Sheriff
        // Wrapping to null lets a fourth tap clear the guess.
        AndroidViewerRole.Sheriff -> null
    }

internal fun AndroidViewerRole.title(): String =
    when (this) {
        AndroidViewerRole.Red -> "Красный"
        AndroidViewerRole.Black -> "Чёрный"
        AndroidViewerRole.Sheriff -> "Шериф"
    }

internal fun toggleViewerSeat(
    seats: Set<Int>,
    seat: Int,
    max: Int = 3,
): Set<Int> = LiveViewerPolicy.toggledSeats(seats.toList(), seat, max).toSet()

internal fun isViewerBestMoveOpen(status: String, events: List<AndroidLiveEvent>): Boolean =
    LiveViewerPolicy.bestMoveOpen(status, events.map { it.sharedInfo() })
