/*
 * Immutable record pairing a provider name with a completion flag and warning text.
 */
package app.velvilin.android.network

data class CleanupChannel(
    val provider: String,
    val complete: Boolean,
    val warning: String,
)
