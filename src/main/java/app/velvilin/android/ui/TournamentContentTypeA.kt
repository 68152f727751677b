/*
 * Maps a list index to the content type the given function returns for the tournament at that
 * index.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

class TournamentContentTypeA(
    private val contentType: (AndroidClubHistoryTournament) -> Any,
    private val items: List<AndroidClubHistoryTournament>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
