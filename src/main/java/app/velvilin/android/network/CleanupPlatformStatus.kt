/*
 * Pairs a platform's id and title with its current cleanup state.
 */
package app.velvilin.android.network

data class CleanupPlatformStatus(
    val id: String,
    val title: String,
    val state: CleanupPlatformState,
)
