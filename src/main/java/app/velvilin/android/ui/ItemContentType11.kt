/*
 * Maps an untyped index to a player's content type: an index of 3 becomes Int 3, and contentType
 * receives items[3].
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryPlayer

private class ItemContentType11(
    private val contentType: (AndroidClubHistoryPlayer) -> Any?,
    private val items: List<AndroidClubHistoryPlayer>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
