/*
 * One registered member, with id, optional app user id and nickname.
 */
package app.velvilin.client.events

data class RegistrationMember(
    val id: String,
    val appUserId: String?,
    val nickname: String,
)
