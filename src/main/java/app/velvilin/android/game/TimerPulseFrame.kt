/*
 * Snapshot of timer state that tells whether the countdown is in, or has just entered, its last
 * ten seconds.
 */
package app.velvilin.android.game

internal data class TimerPulseFrame(
    val enabled: Boolean,
    val speech: Boolean,
    val stage: AndroidJudgeTimerStage?,
    val seconds: Int,
    val paused: Boolean,
) {
    val insideWarning: Boolean
        get() = enabled && speech && !paused && seconds in 1..10

    /**
     * The previous frame must be active, on the same stage and above 10: 11 then 10 counts, 10
     * then 9 does not.
     */
    fun enteredWarningFrom(previous: TimerPulseFrame?): Boolean = insideWarning &&
        previous != null &&
        previous.enabled &&
        previous.speech &&
        !previous.paused &&
        previous.stage == stage &&
        previous.seconds > 10
}
