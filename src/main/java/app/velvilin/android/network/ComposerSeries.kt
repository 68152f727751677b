/*
 * Series description whose poster fields are optional, with posterMode falling back to "club" when
 * not given.
 */
package app.velvilin.android.network

data class ComposerSeries(
    val id: String,
    val title: String,
    val weekdays: List<Int>,
    val startTime: String,
    val posterKey: String? = null,
    val posterUrl: String? = null,
    val updatedAt: String = "",
    val posterMode: String = "club",
)
