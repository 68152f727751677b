package app.velvilin.shared

/**
 * Resolved panel state. Each field is null when it could not be resolved.
 */
data class SportsMafiaJudgeControlProjection(
    val speakerId: String?,
    val disciplinePlayerId: String?,
    val disciplineSeatNumber: Int?,
    val compensatedSpeechPlayerId: String?,
) {
    /**
     * True exactly when project found a speaker eligible for compensated time.
     */
    val canAddSpeechTime: Boolean
        get() = compensatedSpeechPlayerId != null
}
