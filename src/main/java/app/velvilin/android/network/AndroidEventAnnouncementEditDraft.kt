/*
 * User-edited announcement fields, with priceChanged flagging a price edit apart from the nullable
 * override.
 */
package app.velvilin.android.network

data class AndroidEventAnnouncementEditDraft(
    val title: String,
    val scheduledAt: String,
    val venueName: String,
    val address: String,
    val description: String,
    val gamePriceOverrideCents: Long?,
    val priceChanged: Boolean,
)
