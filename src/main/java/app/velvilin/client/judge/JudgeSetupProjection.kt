/*
 * Holds judge setup state. Availability is handed to JudgeSetupPolicy, which reads only clubId and
 * hasJudgeAccess from this projection.
 */
package app.velvilin.client.judge

data class JudgeSetupProjection(
    val clubId: String?,
    val hasJudgeAccess: Boolean,
    val currentEventIds: List<String>,
    val unfinishedEventIds: List<String>,
    val selectedEventId: String?,
    val hasExplicitSelection: Boolean,
) {
    fun availability(
        isPreparing: Boolean,
        preparationBlocked: Boolean,
        scopeMatches: Boolean,
    ): JudgeSetupAvailability =
        JudgeSetupPolicy.availability(this, isPreparing, preparationBlocked, scopeMatches)
}
