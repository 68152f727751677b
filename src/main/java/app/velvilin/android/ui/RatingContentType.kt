/*
 * Turns a per-row content-type function into an index-based one by looking each index up in items.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClubHistoryRatingRow

class RatingContentType(
    private val contentType: (AndroidClubHistoryRatingRow) -> Any,
    private val items: List<AndroidClubHistoryRatingRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
