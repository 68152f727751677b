/*
 * Ticket bound to the session generation and operation it was issued for.
 */
package app.velvilin.client.session

class AccountRequest internal constructor(
    internal val generation: Long,
    val id: Long,
    val operation: AccountOperation,
)
