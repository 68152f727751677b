/*
 * Decides whether a nomination may be made during day discussion.
 */
package app.velvilin.shared

object SportsMafiaNominationRules {
    fun canNominate(
        isDayDiscussion: Boolean,
        nomineeIsAlive: Boolean,
        speakerHasNomination: Boolean,
        nomineeAlreadyNominated: Boolean,
        isCurrentSpeakerNomination: Boolean
    ): Boolean {
        if (!isDayDiscussion || !nomineeIsAlive) {
            return false
        }

        // A current-speaker nomination passes even if the nominee is already nominated; otherwise
        // both flags must be false.
        return isCurrentSpeakerNomination || (!nomineeAlreadyNominated && !speakerHasNomination)
    }
}
