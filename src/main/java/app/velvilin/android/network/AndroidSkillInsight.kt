/*
 * Immutable value of three strings, compared and copied field by field as a data class.
 */
package app.velvilin.android.network

data class AndroidSkillInsight(
    val pill: String,
    val title: String,
    val subtitle: String,
)
