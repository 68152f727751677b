/*
 * Treats missing, blank or literal "null" JSON strings as absent.
 */
package app.velvilin.android.network

import org.json.JSONObject

internal fun JSONObject.profileNullableString(name: String): String? =
    optString(name).trim().takeUnless { it.isEmpty() || it == "null" }
