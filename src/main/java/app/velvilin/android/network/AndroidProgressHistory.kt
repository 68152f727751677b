/*
 * Immutable tally of appearances, tournament wins, top-three finishes and club names.
 */
package app.velvilin.android.network

data class AndroidProgressHistory(val appearances: Int, val tournamentWins: Int, val top3: Int, val clubNames: List<String>)
