/*
 * Builds the release-check request path and per-channel storage keys. Any channel other than
 * "direct" is normalized to "play"; for example, "beta" maps to "play".
 */
package app.velvilin.android.release

import java.net.URLEncoder

fun androidReleaseChannel(value: String): String = if (value == "direct") "direct" else "play"

fun androidReleaseRequestPath(version: String, channel: String): String =
    "/v1/app-release?platform=android&version=${URLEncoder.encode(version, "UTF-8")}" +
        "&channel=${androidReleaseChannel(channel)}"

fun androidReleaseStorageKey(key: String, channel: String): String =
    "$key-${androidReleaseChannel(channel)}"
