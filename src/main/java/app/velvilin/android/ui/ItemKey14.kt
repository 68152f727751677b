/*
 * Produces the key for the tournament at a given index, casting the untyped argument to Number and
 * then to Int before reading items.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

private class ItemKey14(
    private val key: (AndroidClubHistoryTournament) -> Any,
    private val items: List<AndroidClubHistoryTournament>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    fun invoke(index: Int): Any = key(items[index])
}
