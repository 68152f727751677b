/*
 * Carries an event's editable fields, including its updatedAt stamp, and folds them into an
 * existing AndroidUpcomingEvent so that fields this type does not cover keep their earlier values.
 */
package app.velvilin.android.network

data class AndroidEditableEvent(
    val id: String,
    val clubId: String,
    val status: String,
    val createdByAppUserId: String,
    val updatedAt: String,
    val title: String,
    val scheduledAt: String,
    val timezone: String,
    val venueName: String,
    val address: String,
    val venueDirections: String,
    val assignedJudgePlayerId: String?,
    val tableCount: Int,
    val registrationEnabled: Boolean,
    val description: String,
    val streamUrl: String,
    val gamePriceOverrideCents: Long?,
    val gamePriceCurrency: String,
    val ratingFormatId: String?,
    val competitionId: String?,
    val posterUrl: String,
) {
    /**
     * Copies only the listed fields, and scheduledAt unchanged. A null price
     * override keeps previous.priceCents: an override of 1500 gives 1500, while null keeps, say,
     * 2000.
     */
    fun asUpcomingEvent(previous: AndroidUpcomingEvent): AndroidUpcomingEvent =
        previous.copy(
            title = title,
            scheduledAt = scheduledAt,
            venueName = venueName,
            address = address,
            description = description,
            posterUrl = posterUrl,
            priceCents = gamePriceOverrideCents?.toInt() ?: previous.priceCents,
            priceCurrency = gamePriceCurrency,
            timezone = timezone,
            status = status,
        )
}
