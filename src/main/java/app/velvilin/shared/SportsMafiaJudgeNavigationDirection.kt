/*
 * Direction for stepping the judge's navigation forward or back.
 */
package app.velvilin.shared

enum class SportsMafiaJudgeNavigationDirection {
    Next,
    Previous,
}
