/*
 * Pure checks that gate the event composer: draft field limits, receipt confirmation, and whether
 * a provider post needs a photo and a caption.
 */
package app.velvilin.client.composer

object EventComposerPolicy {
    /**
     * The trimmed title must be 1 to 200 characters, and the roster is capped at ten per table, so
     * 3 tables allow 0 to 30 players.
     */
    fun validDraft(
        title: String,
        description: String,
        venue: String,
        address: String,
        scheduledSeconds: Double,
        nowSeconds: Double,
        tables: Int,
        rosterCount: Int,
        priceValid: Boolean,
        ready: Boolean,
        canCreate: Boolean,
        publicationValid: Boolean,
    ): Boolean =
        title.trim().length in 1..200 &&
            description.trim().length <= 1_000 &&
            venue.trim().length <= 200 &&
            address.trim().length <= 300 &&
            scheduledSeconds.isFinite() &&
            scheduledSeconds > nowSeconds &&
            tables in 1..20 &&
            rosterCount in 0..tables * 10 &&
            priceValid &&
            ready &&
            canCreate &&
            publicationValid

    /**
     * Rejects blank ids and the literal text null; when publication is required, only version 1
     * passes.
     */
    fun receiptConfirmed(
        eventId: String,
        requiresPublication: Boolean,
        publicationVersion: Int,
    ): Boolean =
        eventId.isNotBlank() &&
            eventId != "null" &&
            (!requiresPublication || publicationVersion == 1)

    fun needsPhoto(provider: String, targetKind: String): Boolean =
        provider == "telegram" ||
            provider == "vk" && targetKind == "wall"

    /**
     * The caption matters only when a photo is needed and club text is not used.
     */
    fun captionValid(
        needsPhoto: Boolean,
        useClubText: Boolean,
        text: String,
    ): Boolean = !needsPhoto || useClubText || text.trim().length in 1..800
}
