/*
 * Two outcomes of finishing a night: moving to day, or starting a final speech.
 */
package app.velvilin.shared

enum class SportsMafiaNightCompletionKind {
    MoveToDay,
    StartFinalSpeech
}
