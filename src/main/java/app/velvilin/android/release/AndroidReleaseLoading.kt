/*
 * Abstraction that the release experience loads snapshots from and hands them back to for saving.
 */
package app.velvilin.android.release

internal interface AndroidReleaseLoading {
  suspend fun load(): AndroidReleaseSnapshot?
  fun save(snapshot: AndroidReleaseSnapshot)
}
