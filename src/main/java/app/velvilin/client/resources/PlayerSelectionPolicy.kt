/*
 * Picks the account or guest player id by login state, trimmed, with blank becoming null.
 */
package app.velvilin.client.resources

object PlayerSelectionPolicy {
    fun target(authenticated: Boolean, accountPlayerId: String?, guestPlayerId: String?): String? =
        (if (authenticated) accountPlayerId else guestPlayerId)?.trim()?.takeIf { it.isNotEmpty() }
}
