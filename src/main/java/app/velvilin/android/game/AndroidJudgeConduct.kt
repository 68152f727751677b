/*
 * Turns judge speech navigation into game actions and builds the finished-game snapshot, reading
 * only the snapshot passed in.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaWinningTeam

internal object AndroidJudgeConduct {
    /**
     * A day that AndroidJudgeSpeech.endsDay reports as over yields FinishDayDiscussion; otherwise
     * SetSpeaker carries the next player's id, or null when none is found.
     */
    fun nextSpeechAction(game: SportsMafiaGameSnapshot): SportsMafiaGameAction =
        if (AndroidJudgeSpeech.endsDay(game)) SportsMafiaGameAction(SportsMafiaGameActionKind.FinishDayDiscussion)
        else SportsMafiaGameAction(SportsMafiaGameActionKind.SetSpeaker, AndroidJudgeSpeech.next(game)?.id)

    /**
     * A null previousId gives no action at all, rather than an action that clears the speaker.
     */
    fun previousSpeechAction(previousId: String?): SportsMafiaGameAction? =
        previousId?.let { SportsMafiaGameAction(SportsMafiaGameActionKind.SetSpeaker, it) }

    fun finished(game: SportsMafiaGameSnapshot, team: SportsMafiaWinningTeam): SportsMafiaGameSnapshot =
        game.copy(
            currentPhase = SportsMafiaPhase.Result,
            winningTeam = team,
            selectedSpeakerId = null,
        )

}
