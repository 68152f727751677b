/*
 * Tracks each event's join or cancel request for one owner at a time, turning user actions into
 * commands and caller-reported results into per-event display states. start issues a MUTATE
 * command. mutated turns its result into either a failure or a REFRESH command. refreshed or
 * abandon then settles that refresh. Each callback is ignored unless its command is still the
 * active one. Commands with an unknown outcome are kept per owner, so a later start for that event
 * re-checks them first.
 */
package app.velvilin.client.events

class EventRegistrationSession {
    private var ownerKey: String? = null
    private var sequence = 0L
    /**
     * At most one in-flight command per event id; callbacks only count while their command is
     * stored here.
     */
    private val active = linkedMapOf<String, RegistrationCommand>()
    /**
     * Commands with an unknown outcome, grouped by the owner key they were sent under, so
     * switching owner and back still finds them.
     */
    private val uncertainByOwner = linkedMapOf<String, MutableMap<String, RegistrationCommand>>()
    private val states = linkedMapOf<String, RegistrationState>()

    /**
     * Resolves against ownerKey at the moment of access, so changeOwner must park commands before
     * reassigning ownerKey.
     */
    private val uncertain: MutableMap<String, RegistrationCommand>
        get() = uncertainByOwner.getOrPut(ownerKey.orEmpty()) { linkedMapOf() }

    fun state(eventId: String): RegistrationState = states[eventId] ?: RegistrationState(eventId)

    fun changeOwner(key: String) {
        if (key == ownerKey) {
            return
        }
        // Runs while ownerKey still holds the old key, so in-flight commands land in the previous
        // owner's map.
        active.values.forEach { command -> uncertain[command.input.eventId] = command }
        ownerKey = key
        // Once these are cleared, late callbacks for the old owner's commands fail isCurrent and
        // are dropped.
        active.clear()
        states.clear()
    }

    fun start(input: RegistrationInput, action: RegistrationAction): RegistrationCommand? {
        changeOwner(input.ownerKey)
        if (active.containsKey(input.eventId)) {
            return null
        }
        // A JOIN is refused while the event shows as closed; a CANCEL still proceeds.
        if (action == RegistrationAction.JOIN && state(input.eventId).phase == RegistrationPhase.CLOSED) {
            return null
        }
        // A parked command takes priority: its own input and action are refreshed and the new ones
        // are ignored, e.g. a JOIN after an abandoned CANCEL only re-checks the CANCEL.
        uncertain[input.eventId]?.let { pending ->
            return activate(pending.input, pending.action, RegistrationEffect.REFRESH)
        }
        val issue = EventRegistrationPolicy.validate(input, action)
        if (issue != RegistrationIssue.NONE) {
            states[input.eventId] = RegistrationState(
                input.eventId,
                phase = if (issue == RegistrationIssue.CLOSED) RegistrationPhase.CLOSED else RegistrationPhase.FAILED,
                issue = issue,
                action = action,
            )
            return null
        }
        // The trimmed nickname is what gets sent; arrivalTime is kept for JOIN and set to null for
        // CANCEL.
        val normalized = input.copy(
            nickname = input.nickname.trim(),
            arrivalTime = input.arrivalTime.takeIf { action == RegistrationAction.JOIN },
        )
        return activate(normalized, action, RegistrationEffect.MUTATE)
    }

    /**
     * Data-class equality includes requestId, so an older command for the same event never matches
     * a newer active one.
     */
    fun isCurrent(command: RegistrationCommand): Boolean =
        ownerKey == command.input.ownerKey && active[command.input.eventId] == command

    fun mutated(command: RegistrationCommand, result: RegistrationMutationResult): RegistrationCommand? {
        if (!isCurrent(command) || command.effect != RegistrationEffect.MUTATE) {
            return null
        }
        active.remove(command.input.eventId)

        // An already-registered JOIN is not treated as a client error; it goes on to a refresh.
        val alreadyRegistered = command.action == RegistrationAction.JOIN &&
            result.statusCode == 409 &&
            result.errorCode == "already_registered"
        // Only 4xx errors end here; a failure with status 0 or 5xx is parked and refreshed, e.g. a
        // 503 on JOIN yields a REFRESH command with mutationConfirmed false.
        if (!result.success && !alreadyRegistered && result.statusCode in 400..499) {
            val issue = EventRegistrationPolicy.failure(result.statusCode, result.errorCode)
            states[command.input.eventId] = RegistrationState(
                command.input.eventId,
                phase = if (issue == RegistrationIssue.CLOSED) RegistrationPhase.CLOSED else RegistrationPhase.FAILED,
                issue = issue,
                action = command.action,
            )
            return null
        }
        if (!result.success) {
            uncertain[command.input.eventId] = command
        }
        // confirmed is true only on reported success; refreshed reads it back from the state that
        // activate writes.
        return activate(command.input, command.action, RegistrationEffect.REFRESH, result.success)
    }

    fun refreshed(command: RegistrationCommand, result: RegistrationRefreshResult) {
        if (!isCurrent(command) || command.effect != RegistrationEffect.REFRESH) {
            return
        }
        active.remove(command.input.eventId)
        val confirmed = state(command.input.eventId).mutationConfirmed
        // Matches only if the server could answer and its registered flag equals the request: true
        // for JOIN, false for CANCEL.
        val participantMatches = result.available && result.registered == (command.action == RegistrationAction.JOIN)
        if (confirmed && result.available && !participantMatches) {
            uncertain.remove(command.input.eventId)
            states[command.input.eventId] = RegistrationState(
                command.input.eventId, RegistrationPhase.FAILED, RegistrationIssue.REJECTED, command.action,
            )
            return
        }
        // For an unconfirmed mutation, a mismatching available answer means it did not take
        // effect, while an unavailable answer keeps the outcome unknown.
        if (!confirmed && !participantMatches) {
            if (result.available) {
                uncertain.remove(command.input.eventId)
                states[command.input.eventId] = RegistrationState(
                    command.input.eventId, RegistrationPhase.FAILED, RegistrationIssue.CONNECTION, command.action,
                )
                return
            }
            uncertain[command.input.eventId] = command
            states[command.input.eventId] = RegistrationState(
                command.input.eventId, RegistrationPhase.UNCONFIRMED, RegistrationIssue.UNKNOWN_OUTCOME, command.action,
            )
            return
        }
        // The remaining cases succeed, e.g. a 500 on JOIN followed by a refresh showing
        // registered, or a confirmed success whose refresh was unavailable.
        uncertain.remove(command.input.eventId)
        states[command.input.eventId] = RegistrationState(
            command.input.eventId,
            phase = RegistrationPhase.SUCCEEDED,
            action = command.action,
            mutationConfirmed = confirmed,
        )
    }

    /**
     * Applies to both MUTATE and REFRESH commands.
     */
    fun abandon(command: RegistrationCommand) {
        if (!isCurrent(command)) {
            return
        }
        active.remove(command.input.eventId)
        // The outcome is unknown; the command is kept for a later refresh.
        uncertain[command.input.eventId] = command
        states[command.input.eventId] = RegistrationState(
            command.input.eventId, RegistrationPhase.UNCONFIRMED, RegistrationIssue.UNKNOWN_OUTCOME, command.action,
        )
    }

    fun clearPresentation(eventId: String) {
        // Busy and unconfirmed states are kept.
        if (!state(eventId).busy && state(eventId).phase != RegistrationPhase.UNCONFIRMED) {
            // After removal, state returns a fresh default for the event.
            states.remove(eventId)
        }
    }

    private fun activate(
        input: RegistrationInput,
        action: RegistrationAction,
        effect: RegistrationEffect,
        confirmed: Boolean = false,
    ): RegistrationCommand {
        // sequence is never reset, even on owner change, so every requestId stays unique.
        sequence += 1
        val command = RegistrationCommand(sequence, input, action, effect)
        active[input.eventId] = command
        states[input.eventId] = RegistrationState(
            input.eventId,
            if (effect == RegistrationEffect.MUTATE) RegistrationPhase.SUBMITTING else RegistrationPhase.REFRESHING,
            action = action,
            mutationConfirmed = confirmed,
        )
        return command
    }
}
