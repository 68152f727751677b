/*
 * Moves the judge to the next or previous speaker while dropping stale or repeated requests. Each
 * request reads the game and UI state and asks the gate whether it may begin, then dispatches the
 * matching action. Only when the control context actually changed does it update the selected
 * speaker and record the accepted step in the gate.
 */
package app.velvilin.android.game

import android.os.SystemClock
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaJudgeControlContext
import app.velvilin.shared.SportsMafiaJudgeControlPolicy
import app.velvilin.shared.SportsMafiaJudgeNavigationDirection
import app.velvilin.shared.SportsMafiaJudgeNavigationGate

/** Platform adapter for shared Judge speech navigation. */
internal class AndroidJudgeSpeechNavigation(
    private val game: () -> SportsMafiaGameSnapshot,
    private val state: () -> AndroidJudgeModeUiState?,
    private val setState: (AndroidJudgeModeUiState) -> Unit,
    private val dispatch: (SportsMafiaGameAction) -> Boolean,
    private val nowMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private val gate = SportsMafiaJudgeNavigationGate()

    fun next(expected: SportsMafiaJudgeControlContext) =
        navigate(expected, SportsMafiaJudgeNavigationDirection.Next)

    fun previous(expected: SportsMafiaJudgeControlContext) =
        navigate(expected, SportsMafiaJudgeNavigationDirection.Previous)

    private fun navigate(
        expectedContext: SportsMafiaJudgeControlContext,
        direction: SportsMafiaJudgeNavigationDirection,
    ) {
        val beforeGame = game()
        val currentState = state() ?: return

        val requestContext = SportsMafiaJudgeControlPolicy.context(beforeGame)
        val nowMillis = nowMillis()
        // The gate decides from the context the control was shown for, the live context, the
        // direction and the time. A refusal ends the request with no action.
        if (!gate.canBegin(expectedContext, requestContext, direction, nowMillis)) return

        val action = when (direction) {
            SportsMafiaJudgeNavigationDirection.Next ->
                AndroidJudgeConduct.nextSpeechAction(beforeGame)

            SportsMafiaJudgeNavigationDirection.Previous ->
                AndroidJudgeConduct.previousSpeechAction(currentState.previousSpeakerId)
        } ?: return
        if (!dispatch(action)) return

        val afterContext = SportsMafiaJudgeControlPolicy.context(game())
        // If isCurrent still holds for the request context, the step is treated as not taken and
        // is not recorded.
        if (SportsMafiaJudgeControlPolicy.isCurrent(requestContext, afterContext))
            return

        state()?.let {
            setState(
                it.copy(
                    previousSpeakerId = when (direction) {
                        SportsMafiaJudgeNavigationDirection.Next ->
                            beforeGame.selectedSpeakerId
                        SportsMafiaJudgeNavigationDirection.Previous -> null
                    }
                )
            )
        }
        gate.recordAccepted(afterContext, direction, nowMillis)
    }
}
