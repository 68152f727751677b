/*
 * Sorts player snapshots by seat number in ascending order, comparing the seat numbers with
 * compareValues.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaPlayerSnapshot

private class SeatNumberComparator<T> : Comparator<SportsMafiaPlayerSnapshot> {
    override fun compare(lhs: SportsMafiaPlayerSnapshot, rhs: SportsMafiaPlayerSnapshot): Int {
        return compareValues(lhs.seatNumber, rhs.seatNumber)
    }
}
