/*
 * Enumerates the possible outcomes of verifying a Mafia universe session.
 */
package app.velvilin.android.session

internal enum class AndroidMafiaUniverseVerification { AUTHORIZED, AUTHENTICATION_REQUIRED, UNAVAILABLE }
