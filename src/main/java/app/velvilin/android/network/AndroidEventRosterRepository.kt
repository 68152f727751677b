/*
 * Declares suspend roster operations for an event: reloading it, adding a registration by nickname
 * with an optional player id, and removing a registration.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationMember

interface AndroidEventRosterRepository {
    suspend fun refresh(eventId: String): AndroidUpcomingEvent
    suspend fun add(eventId: String, clubId: String, nickname: String, playerId: String? = null): RegistrationMember
    suspend fun remove(eventId: String, clubId: String, registrationId: String)
}
