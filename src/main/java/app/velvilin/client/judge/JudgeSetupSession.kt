/*
 * Tracks which judge event is chosen within one account-and-club scope and turns an event list
 * into a JudgeSetupProjection. changeScope clears the choice only when the scope really changes,
 * and the select and commit methods record an explicit choice. project keeps only this club's
 * events and may drop a stale explicit choice. It falls back to the single current event when
 * nothing was chosen.
 */
package app.velvilin.client.judge

class JudgeSetupSession(accountId: String?, clubId: String?) {

    private var accountId: String? = accountId
        private set
    private var clubId: String? = clubId
        private set
    private var selectedId: String? = null
        private set
    private var explicit: Boolean = false
        private set
    private var preparedSelection: Boolean = false
        private set

    /**
     * Сбрасывает выбор только при фактической смене аккаунта или клуба.
     */
    fun changeScope(accountId: String?, clubId: String?) {
        if (this.accountId == accountId && this.clubId == clubId) return
        this.accountId = accountId
        this.clubId = clubId
        selectedId = null
        explicit = false
        preparedSelection = false
    }

    fun selectEvent(eventId: String?) {
        // Null or blank ids become null, but the choice still counts as explicit, so project then
        // yields no event instead of the automatic one.
        selectedId = eventId?.takeIf { it.isNotBlank() }
        explicit = true
        preparedSelection = false
    }

    fun selectPreparedEvent(eventId: String?) {
        selectEvent(eventId)
        // The prepared flag is set only when a non-blank id was kept; it stops project from
        // clearing that choice.
        preparedSelection = selectedId != null
    }

    fun commitSelection(eventId: String?) {
        selectedId = eventId
        explicit = true
        // The id is stored as given, with no blank check; the prepared flag survives only if it
        // was already set and the id is non-null.
        preparedSelection = preparedSelection && eventId != null
    }

    fun project(
        events: List<JudgeSetupEvent>,
        nowMillis: Long,
        hasJudgeAccess: Boolean,
    ): JudgeSetupProjection {
        val scoped = events.filter { it.clubId == clubId }
        val current = JudgeSetupPolicy.currentEvents(scoped, nowMillis)
        // Clears an explicit, non-prepared choice when no open event of this club has that id; the
        // state itself changes, so later projections stay cleared.
        if (explicit && !preparedSelection && selectedId != null && scoped.none { it.id == selectedId && JudgeSetupPolicy.isOpen(it) }) {
            selectedId = null
        }
        // Example: with no explicit choice, current events [a] give a, while [a, b] or none give
        // null.
        val effective = if (explicit) selectedId else current.singleOrNull()?.id
        return JudgeSetupProjection(
            clubId,
            hasJudgeAccess,
            current.map { it.id },
            JudgeSetupPolicy.unfinishedEvents(scoped).map { it.id },
            effective,
            explicit,
        )
    }
}
