/*
 * An IOException that carries an image HTTP status code, also shown in its message.
 */
package app.velvilin.android.network

import java.io.IOException

internal class ImageHttpException(val statusCode: Int) : IOException("Image HTTP $statusCode")
