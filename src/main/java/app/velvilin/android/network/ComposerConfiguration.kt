/*
 * Immutable composer setup: posting destinations, text template, poster and venue details,
 * optional price, push-invite flags, and known events and players.
 */
package app.velvilin.android.network

/**
 * Only the first five properties must be supplied; the rest default to null, false, empty lists or
 * an empty club name.
 */
data class ComposerConfiguration(
    val destinations: List<ComposerDestination>,
    val template: String,
    val posterUrl: String?,
    val venue: String,
    val address: String,
    val dynamicPosterUrl: String? = null,
    val gameEveningPriceCents: Int? = null,
    val gameEveningCurrency: String? = null,
    val pushInvitesEnabled: Boolean = false,
    val pushAutoInviteOnCreate: Boolean = false,
    val upcomingEvents: List<ComposerExistingEvent> = emptyList(),
    val pastEvents: List<ComposerExistingEvent> = emptyList(),
    val players: List<ComposerKnownPlayer> = emptyList(),
    val clubName: String = "",
    val preferredCity: String? = null,
    val supportsScheduledPublication: Boolean = false,
)
