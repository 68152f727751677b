/*
 * Builds the judge control panel view from the players, the speaker and a temporary selection. It
 * also guards actions against stale state. A caller takes a context before an action, compares it
 * with isCurrent, and reconciles the temporary selection when the context changes.
 */
package app.velvilin.shared

object SportsMafiaJudgeControlPolicy {
    fun project(
        players: List<SportsMafiaJudgeControlPlayer>,
        speakerId: String?,
        temporaryPlayerId: String?,
    ): SportsMafiaJudgeControlProjection {
        val playersById = players.associateBy { it.id }
        // A speaker id that is not in the player list resolves to null.
        val resolvedSpeakerId = speakerId?.takeIf(playersById::containsKey)
        // Priority: a known temporary id, then the speaker, then the first player. For example, an
        // unknown temporary id with speaker "p2" gives "p2". An empty list leaves both discipline
        // fields null.
        val resolvedDisciplinePlayer = temporaryPlayerId
            ?.let(playersById::get)
            ?: resolvedSpeakerId?.let(playersById::get)
            ?: players.firstOrNull()
        // Only the resolved speaker can receive compensated time, and only when the protocol rule
        // accepts that player's foul count.
        val compensatedSpeechPlayer = resolvedSpeakerId
            ?.let(playersById::get)
            ?.takeIf { player -> SportsMafiaProtocolRules.canAddCompensatedSpeechTime(player.fouls) }

        return SportsMafiaJudgeControlProjection(
            speakerId = resolvedSpeakerId,
            disciplinePlayerId = resolvedDisciplinePlayer?.id,
            disciplineSeatNumber = resolvedDisciplinePlayer?.seatNumber,
            compensatedSpeechPlayerId = compensatedSpeechPlayer?.id,
        )
    }

    fun context(game: SportsMafiaGameSnapshot): SportsMafiaJudgeControlContext =
        SportsMafiaJudgeControlContext(
            gameId = game.id,
            phase = game.currentPhase,
            speakerId = game.selectedSpeakerId,
        )

    /**
     * Data class equality compares game id, phase and speaker together.
     */
    fun isCurrent(
        expected: SportsMafiaJudgeControlContext,
        current: SportsMafiaJudgeControlContext,
    ): Boolean = expected == current

    fun reconcileTemporarySelection(
        before: SportsMafiaJudgeControlContext,
        after: SportsMafiaJudgeControlContext,
        temporaryId: String?,
    ): String? {
        val gameChanged = before.gameId != after.gameId
        val speakerChanged = before.speakerId != after.speakerId
        // Only leaving DayDiscussion clears the selection. Entering it or changing between other
        // phases keeps it.
        val leftDiscussion = before.phase == SportsMafiaPhase.DayDiscussion &&
            after.phase != SportsMafiaPhase.DayDiscussion

        return temporaryId.takeUnless {
            gameChanged || speakerChanged || leftDiscussion
        }
    }
}
