/*
 * Phases of a judge timer; Extra tints the readout green.
 */
package app.velvilin.android.game

enum class AndroidJudgeTimerStage {
    Main, Extra, Finished
}
