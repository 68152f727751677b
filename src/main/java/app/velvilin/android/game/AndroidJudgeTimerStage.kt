/*
 * Phases of a judge timer; Extra tints the readout green.
 */
package app.velvilin.android.game

internal enum class AndroidJudgeTimerStage {
    Main, Extra, Finished
}
