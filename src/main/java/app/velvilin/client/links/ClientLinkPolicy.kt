/*
 * Turns URI parts into a ClientLink, giving the default UNKNOWN link for anything unsupported. It
 * accepts the custom velvilin scheme, where the host picks the target, and http or https on one
 * fixed host, where the path does. Path segments and query pairs pass through
 * LinkComponentCodec.decode. Game links are tried first, then invite and week-demo tokens through
 * parseToken, then the remaining hosts that only the custom scheme supports.
 */
package app.velvilin.client.links

object ClientLinkPolicy {
    /**
     * Any exception thrown while parsing yields ClientLink() instead of propagating.
     */
    fun parse(input: ClientLinkInput): ClientLink = runCatching { parseValid(input) }.getOrDefault(ClientLink())

    private fun parseValid(input: ClientLinkInput): ClientLink {
        val mobile = input.scheme.lowercase() == "velvilin"
        val web = listOf("http", "https").contains(input.scheme.lowercase()) && input.host.lowercase() == "play.clubgames.example"
        if (!mobile && !web) return ClientLink()
        val host = input.host.lowercase()
        // Empty segments are dropped, so "/games//x/" gives [games, x].
        val parts = input.path.split('/').filter(String::isNotEmpty).map(LinkComponentCodec::decode)
        // The first occurrence of a query key wins.
        val query = LinkedHashMap<String, String>()
        input.query.split('&').filter(String::isNotEmpty).forEach {
            val key = LinkComponentCodec.decode(it.substringBefore('='), true)
            val value = LinkComponentCodec.decode(it.substringAfter('=', ""), true)
            if (!query.containsKey(key)) query[key] = value
        }
        // && binds tighter than ||, so each side is its own scheme-specific test.
        val invite = mobile && host == "club-invite" || web && parts == listOf("club")
        val weekDemo = mobile && host == "club-week-demo" || web && parts == listOf("demo")
        if (mobile && host == "games" || web && (parts.isEmpty() || parts.firstOrNull() == "games" && parts.size <= 2)) {
            // The gameId query value wins over the second path segment; web /games/7?gameId=9
            // gives 9.
            val id = (query["gameId"]?.trim() ?: "").ifEmpty { if (web && parts.size == 2) parts[1].trim() else "" }
            // A present but invalid id rejects the link instead of falling through to later cases.
            if (id.isNotEmpty()) return if (id.validId()) ClientLink(kind = ClientLinkKind.GAME_EVENT, id = id) else ClientLink()
            // Web links without an id continue below and, being neither invite nor demo, end as
            // ClientLink().
            if (mobile) return ClientLink(kind = ClientLinkKind.GAMES, city = query["city"])
        }
        if (invite || weekDemo) return parseToken(input, mobile, invite, weekDemo, query)
        if (!mobile) return ClientLink()
        return when (host) {
            "stats" -> ClientLink(kind = ClientLinkKind.STATS)
            "profile" -> ClientLink(kind = ClientLinkKind.PROFILE)
            "history-import" -> {
                val club = query["clubId"] ?: ""
                val job = query["jobId"] ?: ""
                // Both ids must be hex in hyphenated 8-4-4-4-12 groups, either letter case.
                val value = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                if (club.matches(value) && job.matches(value)) ClientLink(kind = ClientLinkKind.HISTORY_IMPORT, clubId = club, jobId = job) else ClientLink()
            }
            "players", "closed-tables" -> {
                val value = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                // Exactly one path segment is allowed, and it becomes the id.
                if (parts.size == 1 && parts[0].matches(value)) ClientLink(kind = if (host == "players") ClientLinkKind.PLAYER else ClientLinkKind.CLOSED_TABLE, id = parts[0]) else ClientLink()
            }
            "broadcast" -> when {
                parts.isEmpty() -> ClientLink(kind = ClientLinkKind.GAMES)
                parts.size == 1 && parts[0].validId() -> ClientLink(kind = ClientLinkKind.BROADCAST, id = parts[0])
                else -> ClientLink()
            }
            else -> ClientLink()
        }
    }

    private fun parseToken(input: ClientLinkInput, mobile: Boolean, invite: Boolean, weekDemo: Boolean, query: Map<String, String>): ClientLink {
        // Web invite and demo links are accepted over HTTPS only.
        if (!mobile && input.scheme.lowercase() != "https") return ClientLink()
        // Custom-scheme links read "token" for both kinds, web invites read "invite", and web
        // demos read the fragment after club-week-access=.
        val rawToken = if (mobile) {
            query["token"]
        } else if (invite) {
            query["invite"]
        } else {
            LinkComponentCodec.decode(input.fragment).takeIf { it.startsWith("club-week-access=") }?.removePrefix("club-week-access=")
        }
        val token = (rawToken ?: "").trim()
        return when {
            // Invite tokens need at least 16 characters and no control characters; demo tokens
            // need at least 16 letters, digits, underscores or hyphens.
            invite && token.length >= 16 && token.none(Char::isISOControl) -> ClientLink(kind = ClientLinkKind.CLUB_INVITE, token = token)
            weekDemo && token.matches(Regex("[A-Za-z0-9_-]{16,}")) -> ClientLink(kind = ClientLinkKind.WEEK_DEMO, token = token)
            else -> ClientLink()
        }
    }

    /**
     * Rejects "." and "..", and any id with whitespace, control characters, '/', '?' or '#'.
     */
    private fun String.validId(): Boolean = this !in listOf(".", "..") && none { it.isWhitespace() || it.isISOControl() || it in "/?#" }
}
