/*
 * An IOException that keeps the status and error codes as fields, while the response body survives
 * only in the message "HTTP code: body".
 */
package app.velvilin.android.network

import java.io.IOException

class VelviLinHttpError(
    val statusCode: Int,
    val errorCode: String?,
    responseBody: String = "",
) : IOException("HTTP $statusCode: $responseBody")
