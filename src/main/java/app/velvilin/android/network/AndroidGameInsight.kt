/*
 * One parsed insight item; caution and sampleSize are null when the server omits them.
 */
package app.velvilin.android.network

data class AndroidGameInsight(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val caution: String?,
    val confidence: String,
    val sampleSize: Int?,
)
