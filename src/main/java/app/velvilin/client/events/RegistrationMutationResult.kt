/*
 * A mutation's outcome; status and error code separate client failures from retries.
 */
package app.velvilin.client.events

data class RegistrationMutationResult(
    val success: Boolean,
    val statusCode: Int = 0,
    val errorCode: String = "",
)
