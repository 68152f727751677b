/*
 * Turns a raw link value into an absolute URL, or returns null when it is neither http(s) nor
 * root-relative.
 */
package app.velvilin.android.network

/** Absolute http(s) URLs pass through; root-relative paths are resolved against [baseUrl]. */
fun velviLinPublicUrl(
    rawValue: String,
    baseUrl: String = velviLinBackendUrl("https://app.club.example"),
): String? =
    when {
        rawValue.startsWith("https://") || rawValue.startsWith("http://") -> rawValue
        // Trailing slashes on baseUrl are trimmed so the joined URL has exactly one slash at the
        // seam.
        rawValue.startsWith("/") -> baseUrl.trimEnd('/') + rawValue
        else -> null
    }
