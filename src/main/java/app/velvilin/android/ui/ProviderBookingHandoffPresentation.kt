/*
 * Bundles a booking handoff with its checking flag and its open and check callbacks.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.ProviderBookingHandoff

data class ProviderBookingHandoffPresentation(
    val handoff: ProviderBookingHandoff,
    val checking: Boolean,
    val open: () -> Unit,
    val check: () -> Unit,
)
