/*
 * Maps a list index to the key that the key function returns for the tournament at that index.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

class TournamentKeyA(
    private val key: (AndroidClubHistoryTournament) -> Any,
    private val items: List<AndroidClubHistoryTournament>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
