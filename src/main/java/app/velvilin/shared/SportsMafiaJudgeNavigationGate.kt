/*
 * Decides whether a speech navigation step may begin. A step is stale when the control was shown
 * for another context than the live one, and repeated when the same direction comes again from the
 * context the last accepted step produced within repeatWindowMillis, as a double tap does.
 */
package app.velvilin.shared

class SportsMafiaJudgeNavigationGate {
    private var acceptedContext: SportsMafiaJudgeControlContext? = null
    private var acceptedDirection: SportsMafiaJudgeNavigationDirection? = null
    private var acceptedAtMillis = 0L

    fun canBegin(
        expected: SportsMafiaJudgeControlContext,
        current: SportsMafiaJudgeControlContext,
        direction: SportsMafiaJudgeNavigationDirection,
        nowMillis: Long,
    ): Boolean {
        if (!SportsMafiaJudgeControlPolicy.isCurrent(expected, current)) return false
        // A clock running backwards counts as outside the window.
        val repeated = acceptedContext == current &&
            acceptedDirection == direction &&
            nowMillis - acceptedAtMillis in 0 until repeatWindowMillis
        return !repeated
    }

    /**
     * Stores the context the accepted step led to, its direction and its time.
     */
    fun recordAccepted(
        context: SportsMafiaJudgeControlContext,
        direction: SportsMafiaJudgeNavigationDirection,
        nowMillis: Long,
    ) {
        acceptedContext = context
        acceptedDirection = direction
        acceptedAtMillis = nowMillis
    }

    private companion object {
        const val repeatWindowMillis = 500L
    }
}
