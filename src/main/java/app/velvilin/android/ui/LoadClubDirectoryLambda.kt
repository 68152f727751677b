/*
 * Loads the club directory by calling its load method.
 */
package app.velvilin.android.ui

private suspend fun loadClubDirectory(clubDirectory: AndroidClosedClubDirectory) {
    clubDirectory.load()
}
