/*
 * Maps an untyped list index to the content type of the tournament at that position; an index
 * outside the list throws IndexOutOfBoundsException.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryTournament

private class ItemContentType15(
    private val contentType: (AndroidClubHistoryTournament) -> Any?,
    private val items: List<AndroidClubHistoryTournament>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
