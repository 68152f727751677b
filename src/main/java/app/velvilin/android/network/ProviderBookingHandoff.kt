/*
 * Holds a provider booking link with its id and expiry time as text.
 */
package app.velvilin.android.network

data class ProviderBookingHandoff(
    val id: String,
    val bookingUrl: String,
    val expiresAt: String
)
