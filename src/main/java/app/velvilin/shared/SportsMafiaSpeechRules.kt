/*
 * Picks a speech time limit: in day discussion, three or more fouls (as counted by foulCount)
 * shorten it to 30.0, unless that penalty was already consumed.
 */
package app.velvilin.shared

object SportsMafiaSpeechRules {
    const val shortenedDiscussionSpeechDuration = 30.0
    const val shortenedDiscussionSpeechFouls = 3

    fun configuredSpeechDuration(
        baseDuration: Double,
        isDayDiscussion: Boolean,
        fouls: Int,
        threeFoulPenaltyConsumed: Boolean = false,
    ): Double {
        // Example: base 60.0, day discussion, foul count 3, penalty unused gives 30.0; once the
        // penalty is consumed, 60.0 again.
        return if (
            isDayDiscussion &&
            SportsMafiaFoulRules.foulCount(fouls) >= shortenedDiscussionSpeechFouls &&
            !threeFoulPenaltyConsumed
        ) {
            shortenedDiscussionSpeechDuration
        } else {
            baseDuration
        }
    }
}
