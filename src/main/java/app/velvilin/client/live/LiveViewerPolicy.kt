/*
 * Pure viewer rules decide from the event history whether a best move can still be chosen, and
 * toggle seat picks under a cap.
 */
package app.velvilin.client.live

object LiveViewerPolicy {
    fun bestMoveOpen(status: String, events: List<LiveEventInfo>): Boolean {
        if (status == "finished") return false
        val discussions = events.count {
            it.type == "phase_changed" && it.phase == "dayDiscussion"
        }
        // A second phase_changed event into dayDiscussion closes the window.
        if (discussions >= 2) return false
        // The window also closes once night or check activity and a dayDiscussion phase have both
        // appeared, in either order.
        if (
            events.any { it.type.contains("night") || it.type.contains("check") || it.phase == "night" } &&
            events.any { it.phase == "dayDiscussion" }
        ) return false
        return true
    }

    fun toggledSeats(seats: List<Int>, seat: Int, maximum: Int): List<Int> {
        val selected = seats.toMutableSet()
        // Seats outside 1..10 leave the selection unchanged, though duplicates in the input are
        // still collapsed and sorted.
        if (seat !in 1..10) return selected.sorted()
        if (selected.contains(seat)) selected.remove(seat)
        else if (selected.size < maximum) selected.add(seat)
        return selected.sorted()
    }
}
