/*
 * Maps a list index to the key that the key function gives for the row there.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryRatingRow

class RatingKey(
    private val key: (AndroidClubHistoryRatingRow) -> Any,
    private val items: List<AndroidClubHistoryRatingRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
