/*
 * Produces the key for the hall entry at a given index; indices outside 0 until items.size throw
 * from the list access.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryHallEntry

private class ItemKey18(
    private val key: (AndroidClubHistoryHallEntry) -> Any,
    private val items: List<AndroidClubHistoryHallEntry>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    fun invoke(index: Int): Any = key(items[index])
}
