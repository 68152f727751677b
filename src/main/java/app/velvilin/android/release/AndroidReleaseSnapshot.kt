/*
 * Pairs a parsed payload with its raw JSON text and whether it came from cache.
 */
package app.velvilin.android.release

internal data class AndroidReleaseSnapshot(
  val payload: AndroidReleasePayload,
  val wire: String,
  val fromCache: Boolean
)
