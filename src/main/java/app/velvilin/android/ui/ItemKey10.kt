/*
 * Maps an untyped index to the key of the player at that position; key's non-null return type
 * means every lookup yields a value.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryPlayer

private class ItemKey10(
    private val key: (AndroidClubHistoryPlayer) -> Any,
    private val items: List<AndroidClubHistoryPlayer>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
    fun invoke(index: Int): Any = key(items[index])
}
