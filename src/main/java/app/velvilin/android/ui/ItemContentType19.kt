/*
 * Looks up the content type of the hall entry at a given index; a null or non-numeric argument
 * fails the Number cast before contentType runs.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryHallEntry

private class ItemContentType19(
    private val contentType: (AndroidClubHistoryHallEntry) -> Any?,
    private val items: List<AndroidClubHistoryHallEntry>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
