/*
 * Holds one master class entry; the optional fields default to empty or zero.
 */
package app.velvilin.android.network

data class AndroidMasterClass(
    val id: String,
    val title: String,
    val subtitle: String,
    val instructor: String = "",
    val durationMinutes: Int = 0,
    val videoUrl: String = "",
)
