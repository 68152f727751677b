/*
 * Carries one entry with id, name, and plain-string scope and status.
 */
package app.velvilin.android.network

data class AndroidHistoryWinner(val id: String, val name: String, val scope: String, val status: String)
