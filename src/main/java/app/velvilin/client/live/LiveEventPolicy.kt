/*
 * Pure rules for a live event feed: merging pages by id, deriving status and role visibility from
 * the latest relevant event, picking display text and filtering by category.
 */
package app.velvilin.client.live

object LiveEventPolicy {
    fun mergedIndices(current: List<LiveEventInfo>, incoming: List<LiveEventInfo>): List<Int> {
        val all = current + incoming
        val seen = LinkedHashMap<String, Int>()
        // A later copy of an id overwrites its index, so incoming events replace current ones:
        // with current [a] and incoming [a'], index 1 is kept.
        all.forEachIndexed { i, e -> seen[e.id] = i }
        return seen.values.sortedWith(compareByDescending<Int> { all[it].sequence }.thenByDescending { all[it].occurredAt })
    }
    fun status(initial: String, events: List<LiveEventInfo>): String = when (latest(events.filter { it.type in listOf("game_finished", "broadcast_paused", "broadcast_resumed") })?.type) {
        "game_finished" -> "finished"; "broadcast_paused" -> "paused"; "broadcast_resumed" -> "live"; else -> initial
    }
    fun rolesVisible(initial: Boolean, events: List<LiveEventInfo>): Boolean {
        val v = latest(events.filter { it.type == "broadcast_roles_visibility_changed" }) ?: return initial
        return when (v.visibility) {
            // Codes 1 and 0 decide directly; other codes fall back to a substring test on
            // visibilityText.
            1 -> true; 0 -> false; else -> v.visibilityText.lowercase().contains("открыт")
        }
    }
    /**
     * Latest means highest sequence, with occurredAt breaking ties; null when no event matched, so
     * callers keep their initial value.
     */
    private fun latest(events: List<LiveEventInfo>): LiveEventInfo? =
        events.maxWithOrNull(compareBy<LiveEventInfo>{it.sequence}.thenBy{it.occurredAt})
    fun displayText(rolesVisible: Boolean, text: String, publicText: String): String {
        val chosen = if (rolesVisible) text.ifBlank { publicText } else publicText
        return chosen.ifBlank { "Событие игры." }
    }
    fun matches(filter: String, type: String): Boolean = when (filter.lowercase()) {
        "nominations" -> type.contains("nomination") || type.contains("nominated")
        "speeches" -> type.contains("speech")
        "voting" -> type.contains("vote") || type.contains("voting")
        "fouls" -> type.contains("foul")
        "night" -> type.contains("night") || type.contains("check")
        else -> true
    }
}
