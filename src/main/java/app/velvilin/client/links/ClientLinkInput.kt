/*
 * Carries the separate URI parts that link parsing reads.
 */
package app.velvilin.client.links

data class ClientLinkInput(
    val scheme: String,
    val host: String,
    val path: String,
    val query: String,
    val fragment: String,
)
