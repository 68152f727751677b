package app.velvilin.client.judge

/**
 * Whether the table can be opened, with an optional reason.
 */
data class JudgeSetupAvailability(
    val canOpenTable: Boolean,
    val reason: String?,
)
