/*
 * Plain value holder for victory, positive, negative and total protocol points.
 */
package app.velvilin.shared

data class SportsMafiaProtocolPointBreakdown(
    val victory: Double,
    val positive: Double,
    val negative: Double,
    val total: Double
)
