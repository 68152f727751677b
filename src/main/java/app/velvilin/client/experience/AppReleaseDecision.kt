/*
 * Pairs the release screen to show with whether rating prompts are suppressed.
 */
package app.velvilin.client.experience

data class AppReleaseDecision(
    val kind: AppReleaseKind,
    val blocksRatingThisSession: Boolean,
) {
    val allowsDismissal: Boolean get() = AppReleasePolicy.canDismiss(kind)
}
