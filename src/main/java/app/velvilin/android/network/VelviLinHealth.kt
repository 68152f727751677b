/*
 * Bundles a success flag with a status code and the raw body text.
 */
package app.velvilin.android.network

data class VelviLinHealth(
    val ok: Boolean,
    val statusCode: Int,
    val body: String,
)
