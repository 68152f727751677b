/*
 * Helpers that package a next snapshot with its ordered effects into a SportsMafiaGameReduction,
 * build effect records whose optional fields default to null, and test whether an action carries
 * any payload.
 */
package app.velvilin.shared

internal fun gameReduction(
    game: SportsMafiaGameSnapshot,
    effects: Array<SportsMafiaGameEffect>,
    discipline: SportsMafiaDisciplineReduction? = null,
    voting: SportsMafiaVotingOutcome? = null,
) = SportsMafiaGameReduction(
    game = game,
    effects = effects.toList(),
    discipline = discipline,
    voting = voting,
)

/**
 * Receiver form for reducers that build the next snapshot first, listing its effects in order.
 */
internal fun SportsMafiaGameSnapshot.gameReduction(vararg effects: SportsMafiaGameEffect) =
    gameReduction(this, arrayOf(*effects))

internal fun gameEffect(
    kind: SportsMafiaGameEffectKind,
    playerId: String? = null,
    phase: SportsMafiaPhase? = null,
    durationSeconds: Double? = null,
    isPaused: Boolean? = null,
) = SportsMafiaGameEffect(
    kind = kind,
    playerId = playerId,
    phase = phase,
    durationSeconds = durationSeconds,
    isPaused = isPaused,
)

/**
 * True only when all six payload fields are null. The action reducer rejects a payload-free action
 * kind unless this holds.
 */
internal fun SportsMafiaGameAction.hasNoPayload(): Boolean {
    return playerId == null &&
        role == null &&
        value == null &&
        playerIds == null &&
        phase == null &&
        flag == null
}
