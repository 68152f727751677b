/*
 * Holds the result of parsing one client link; the default instance stands for an unrecognised
 * link.
 */
package app.velvilin.client.links

data class ClientLink(
    val kind: ClientLinkKind = ClientLinkKind.UNKNOWN,
    val id: String = "",
    val city: String? = null,
    val token: String = "",
    val clubId: String = "",
    val jobId: String = "",
) {
    override fun toString(): String = "ClientLink(kind=$kind$id, city=$city, token=$token, clubId=$clubId, jobId=$jobId)"
}
