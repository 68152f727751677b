/*
 * Checks ClientLinkPolicy.parse, which turns a URI split into scheme, host, path, query and
 * fragment into a ClientLink of one kind, plus the id, city, token or club and job ids it carries.
 * Links with the "velvilin" scheme name the screen in the host, while https links are read only on
 * the club's web host and name it in the path, query or fragment. Every malformed or foreign input
 * yields the empty ClientLink() instead of an error.
 */
package app.velvilin.client.links

import org.junit.Assert.assertEquals
import org.junit.Test

class ClientLinkPolicyTest {
    /**
     * UUID-shaped strings; player, closed-table and history-import links accept ids only in this
     * form.
     */
    private val uuid = "0b7c5c3e-4a51-4f0e-9d2a-5b8f1e2c3d4a"
    private val job = "9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a"

    private fun parse(scheme: String, host: String, path: String = "", query: String = "", fragment: String = "") =
        ClientLinkPolicy.parse(ClientLinkInput(scheme, host, path, query, fragment))

    @Test
    fun parsesEachMobileLinkKind() {
        assertEquals(ClientLink(ClientLinkKind.GAME_EVENT, id = "evt-1"), parse("velvilin", "games", query = "gameId=evt-1"))
        // The query value is percent-decoded before it is stored as the city.
        assertEquals(ClientLink(ClientLinkKind.GAMES, city = "Казань"), parse("velvilin", "games", query = "city=%D0%9A%D0%B0%D0%B7%D0%B0%D0%BD%D1%8C"))
        assertEquals(ClientLink(ClientLinkKind.BROADCAST, id = "g1"), parse("velvilin", "broadcast", "/g1"))
        // A broadcast link without an id falls back to the games list.
        assertEquals(ClientLink(ClientLinkKind.GAMES), parse("velvilin", "broadcast"))
        assertEquals(ClientLink(ClientLinkKind.STATS), parse("velvilin", "stats"))
        assertEquals(ClientLink(ClientLinkKind.PROFILE), parse("velvilin", "profile"))
        assertEquals(
            ClientLink(ClientLinkKind.HISTORY_IMPORT, clubId = uuid, jobId = job),
            parse("velvilin", "history-import", query = "clubId=$uuid&jobId=$job"),
        )
        assertEquals(ClientLink(ClientLinkKind.PLAYER, id = uuid), parse("velvilin", "players", "/$uuid"))
        assertEquals(ClientLink(ClientLinkKind.CLOSED_TABLE, id = uuid), parse("velvilin", "closed-tables", "/$uuid"))
        assertEquals(ClientLink(ClientLinkKind.CLUB_INVITE, token = "invite-token-0123456"), parse("velvilin", "club-invite", query = "token=invite-token-0123456"))
        assertEquals(ClientLink(ClientLinkKind.WEEK_DEMO, token = "demoToken_0123456789"), parse("velvilin", "club-week-demo", query = "token=demoToken_0123456789"))
    }

    @Test
    fun parsesWebLinksOnTheClubHostOnly() {
        val host = "play.clubgames.example"
        assertEquals(ClientLink(ClientLinkKind.GAME_EVENT, id = "evt-2"), parse("https", host, "/games/evt-2"))
        // A root path with a gameId query also opens the event.
        assertEquals(ClientLink(ClientLinkKind.GAME_EVENT, id = "evt-3"), parse("https", host, "/", "gameId=evt-3"))
        assertEquals(ClientLink(ClientLinkKind.CLUB_INVITE, token = "invite-token-0123456"), parse("https", host, "/club", "invite=invite-token-0123456"))
        // The demo token is read from the fragment rather than the query.
        assertEquals(ClientLink(ClientLinkKind.WEEK_DEMO, token = "demoToken_0123456789"), parse("https", host, "/demo", fragment = "club-week-access=demoToken_0123456789"))
        // Invites and demo access travel over HTTPS only, and other hosts are ignored.
        assertEquals(ClientLink(), parse("http", host, "/club", "invite=invite-token-0123456"))
        assertEquals(ClientLink(), parse("https", "evil.example", "/games/evt-2"))
    }

    @Test
    fun rejectsMalformedIdsAndTokens() {
        assertEquals(ClientLink(), parse("velvilin", "players", "/not-a-uuid"))
        // An extra path segment after a valid id rejects the link.
        assertEquals(ClientLink(), parse("velvilin", "players", "/$uuid/extra"))
        // A history-import link needs both clubId and jobId.
        assertEquals(ClientLink(), parse("velvilin", "history-import", query = "clubId=$uuid"))
        // An encoded slash inside an id rejects the link.
        assertEquals(ClientLink(), parse("velvilin", "broadcast", "/a%2Fb"))
        assertEquals(ClientLink(), parse("velvilin", "club-week-demo", query = "token=short"))
        // A broken percent escape rejects the whole link.
        assertEquals(ClientLink(), parse("velvilin", "games", query = "gameId=bad%ZZ"))
        // The first occurrence of a query key wins.
        assertEquals(ClientLink(ClientLinkKind.GAME_EVENT, id = "a"), parse("velvilin", "games", query = "gameId=a&gameId=b"))
    }
}
