/*
 * Immutable record of provider, state text, ownership flag, error text and URL, compared by value
 * across all five fields.
 */
package app.velvilin.android.network

data class CleanupObject(
    val provider: String,
    val state: String,
    val owned: Boolean,
    val error: String,
    val url: String,
)
