/*
 * Pairs the updated member list with the head count it implies.
 */
package app.velvilin.client.events

data class RegistrationRosterResult(
    val members: List<RegistrationMember>,
    val count: Int,
)
