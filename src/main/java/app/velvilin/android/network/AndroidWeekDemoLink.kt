/*
 * Returns a link's token only when it parses as a week-demo link, otherwise null.
 */
package app.velvilin.android.network

import android.net.Uri
import app.velvilin.client.links.ClientLinkKind

internal fun clubWeekDemoToken(uri: Uri): String? {
    val link = sharedAndroidLink(uri)
    return link.takeIf { it.kind == ClientLinkKind.WEEK_DEMO }?.token
}
