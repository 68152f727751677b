/*
 * Defines a local cache behind player search for an event roster. find answers a query from stored
 * players, mergeRemote combines server results for the same query and filters, and
 * rememberSelected records a chosen player. Club warming is optional: by default no warm is needed
 * and club players are ignored.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgePlayerSuggestion

interface EventRosterPlayerSearchCache {
    fun find(
        query: String,
        preferredClub: String,
        accountId: String? = null,
        clubId: String? = null,
        excludedIds: Set<String> = emptySet()
    ): List<AndroidJudgePlayerSuggestion>

    fun mergeRemote(
        query: String,
        preferredClub: String,
        entries: List<AndroidJudgePlayerSuggestion>,
        accountId: String? = null,
        clubId: String? = null,
        excludedIds: Set<String> = emptySet()
    ): List<AndroidJudgePlayerSuggestion>

    fun rememberSelected(player: AndroidJudgePlayerSuggestion)

    /** Нужно ли прогреть клубный кэш; по умолчанию нет. */
    fun needsClubWarm(accountId: String, clubId: String): Boolean = false

    /** Запоминает игроков клуба; по умолчанию ничего не делает. */
    fun rememberClubPlayers(
        accountId: String,
        clubId: String,
        entries: List<AndroidJudgePlayerSuggestion>
    ) = Unit
}
