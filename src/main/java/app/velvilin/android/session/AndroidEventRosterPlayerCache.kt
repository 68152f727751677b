/*
 * Caches player-search suggestions for the event roster in private SharedPreferences as three
 * kinds of JSON arrays: recently chosen players, stored remote search results, and per-account,
 * per-club player lists with a fetch time. Every public method locks on the preferences object, so
 * one thread's reads and the edits that follow them in this class do not interleave with another
 * thread's. A lookup searches recents and snapshots through PlayerSearchCachePolicy, drops
 * excluded ids and merges the results, then puts matching club players first. mergeRemote stores
 * new remote rows before it runs that same lookup.
 */
package app.velvilin.android.session

import android.content.Context
import android.content.SharedPreferences

import app.velvilin.android.game.EventRosterPlayerSearchCache
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.isCanonicalPlayerUuid
import app.velvilin.android.network.parseJudgePlayerSuggestions
import app.velvilin.client.players.PlayerSearchCachePolicy

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

internal class AndroidEventRosterPlayerCache(context: Context) : EventRosterPlayerSearchCache {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Reads the clock once and passes the time down, so every age check in one lookup uses the
     * same instant.
     */
    override fun find(
        query: String,
        preferredClub: String,
        accountId: String?,
        clubId: String?,
        excludedIds: Set<String>,
    ): List<AndroidJudgePlayerSuggestion> = synchronized(preferences) {
        findLocked(query, preferredClub, accountId, clubId, excludedIds, System.currentTimeMillis())
    }

    override fun mergeRemote(
        query: String,
        preferredClub: String,
        entries: List<AndroidJudgePlayerSuggestion>,
        accountId: String?,
        clubId: String?,
        excludedIds: Set<String>,
    ): List<AndroidJudgePlayerSuggestion> = synchronized(preferences) {
        // Only rows with a canonical UUID id and a non-blank nickname go on to storage or to the
        // merged result.
        val usable = entries.filter(::isUsableProfile)
        val now = System.currentTimeMillis()
        val encodedUsable = usable.suggestionsToArray()
        val oldSuggestions = preferences.getString(SNAPSHOTS, null)
        // If no remote row is usable, the stored snapshots are left as they were.
        if (usable.isNotEmpty()) {
            preferences.edit()
                .putString(SNAPSHOTS, PlayerSearchCachePolicy.remember(oldSuggestions, encodedUsable, now))
                .apply()
        }
        // Runs after the edit, so the lookup sees the rows just stored. apply() updates the
        // in-memory preferences at once, even though the disk write happens later.
        val snapshot = findLocked(query, preferredClub, accountId, clubId, excludedIds, now)
        // Remote rows are filtered by excludedIds here because they do not pass through
        // findLocked.
        val merged = PlayerSearchCachePolicy.merge(
            snapshot.suggestionsToArray(),
            filterSuggestionIds(encodedUsable, excludedIds),
        )
        // Club-first ordering is applied again to the merged list, using the same steps as
        // findLocked.
        val validClubCacheKey = if (accountId == null || clubId == null) {
            null
        } else {
            clubCacheKey(accountId, clubId).takeIf { clubSnapshotUsable(it, now) }
        }
        val clubSnapshotArray = validClubCacheKey?.let { key ->
            val suggestions = preferences.getString(key, null) ?: ""
            val fetchedAt = preferences.getLong(clubFetchedAtKey(key), 0L)
            // The club list goes through remember with no earlier array and with its own fetch
            // time rather than now.
            PlayerSearchCachePolicy.remember(null, suggestions, fetchedAt)
        }
        val clubScoped = clubSnapshotArray
            .let { filterSuggestionIds(PlayerSearchCachePolicy.find(it, query, preferredClub, now), excludedIds) }
        mergeClubFirstWithFullFields(merged, clubScoped).suggestionsFromArray()
    }

    override fun rememberSelected(player: AndroidJudgePlayerSuggestion) {
        synchronized(preferences) {
            // A selection whose id is not a canonical UUID, or whose nickname is blank, is ignored
            // without error.
            if (!isUsableProfile(player)) return
            val now = System.currentTimeMillis()
            preferences.edit()
                .putString(
                    RECENTS,
                    PlayerSearchCachePolicy.remember(
                        preferences.getString(RECENTS, null),
                        listOf(player).suggestionsToArray(),
                        now,
                    ),
                )
                .apply()
        }
    }

    override fun needsClubWarm(accountId: String, clubId: String): Boolean {
        synchronized(preferences) {
            // A blank account or non-canonical club id never asks for warming. Otherwise warming
            // is needed when no list is stored, or when its fetch time is missing, in the future,
            // or at least an hour old.
            if (accountId.isBlank() || !isCanonicalPlayerUuid(clubId)) return false
            val key = clubCacheKey(accountId, clubId)
            return !clubSnapshotRefreshNotDue(key, System.currentTimeMillis())
        }
    }

    override fun rememberClubPlayers(
        accountId: String,
        clubId: String,
        entries: List<AndroidJudgePlayerSuggestion>,
    ) {
        synchronized(preferences) {
            if (accountId.isBlank() || !isCanonicalPlayerUuid(clubId)) return
            val key = clubCacheKey(accountId, clubId)
            val now = System.currentTimeMillis()
            // Keeps at most 200 usable rows in input order, and unusable rows do not count toward
            // the cap.
            val players = entries
                .asSequence()
                .filter(::isUsableProfile)
                .take(MAX_CLUB_PLAYERS)
                .toList()
                .suggestionsToArray()
            // The list and its fetch time go in one edit, so the stamp always belongs to the
            // stored list. An empty list is still stored and stamped.
            preferences.edit()
                .putString(key, players)
                .putLong(clubFetchedAtKey(key), now)
                .apply()
        }
    }

    /**
     * The caller must hold the preferences lock. Excluded ids are removed from each source before
     * the merge, so an excluded player cannot come back through another source.
     */
    private fun findLocked(
        query: String,
        preferredClub: String,
        accountId: String?,
        clubId: String?,
        excludedIds: Set<String>,
        now: Long,
    ): List<AndroidJudgePlayerSuggestion> {
        val recents = preferences.getString(RECENTS, null)
            .let { filterSuggestionIds(PlayerSearchCachePolicy.find(it, query, preferredClub, now), excludedIds) }
        val snapshots = preferences.getString(SNAPSHOTS, null)
            .let { filterSuggestionIds(PlayerSearchCachePolicy.find(it, query, preferredClub, now), excludedIds) }
        // Club rows are used only when both ids are given and the stored list is within the 30-day
        // display window.
        val validClubCacheKey = if (accountId == null || clubId == null) {
            null
        } else {
            clubCacheKey(accountId, clubId).takeIf { clubSnapshotUsable(it, now) }
        }
        val clubSnapshotArray = validClubCacheKey?.let { key ->
            val suggestions = preferences.getString(key, null) ?: ""
            val fetchedAt = preferences.getLong(clubFetchedAtKey(key), 0L)
            PlayerSearchCachePolicy.remember(null, suggestions, fetchedAt)
        }
        val clubScoped = clubSnapshotArray
            .let { filterSuggestionIds(PlayerSearchCachePolicy.find(it, query, preferredClub, now), excludedIds) }
        // Recents are passed as merge's first argument, and club rows are then placed ahead of
        // this baseline.
        val baseline = PlayerSearchCachePolicy.merge(recents, snapshots)
        return mergeClubFirstWithFullFields(baseline, clubScoped).suggestionsFromArray()
    }

    /**
     * The display window is 30 days and the refresh interval is one hour, so a club list can still
     * be shown long after it is due for warming.
     */
    private fun clubSnapshotUsable(key: String, now: Long): Boolean =
        clubSnapshotWithinDisplayTtl(preferences.getLong(clubFetchedAtKey(key), 0L), now) &&
            preferences.contains(key)

    private fun clubSnapshotRefreshNotDue(key: String, now: Long): Boolean =
        !clubSnapshotRefreshDue(preferences.getLong(clubFetchedAtKey(key), 0L), now) &&
            preferences.contains(key)

    /**
     * Both ids are lowercased before hashing, so ids that differ only in case map to the same key.
     * Raw ids never appear in key names.
     */
    private fun clubCacheKey(accountId: String, clubId: String): String =
        "club-snapshot-${sha256("${accountId.lowercase()}|${clubId.lowercase()}")}"

    private fun clubFetchedAtKey(key: String) = "$key-fetched-at"

    /**
     * Each digest byte becomes two lowercase hex digits, which gives a 64-character suffix.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun isUsableProfile(player: AndroidJudgePlayerSuggestion): Boolean =
        isCanonicalPlayerUuid(player.id) && player.nickname.isNotBlank()

    /**
     * Rows are filtered again here. Ids are lowercased and nicknames trimmed so that one player
     * matches across sources, and missing optional fields are written as JSON null rather than
     * left out.
     */
    private fun List<AndroidJudgePlayerSuggestion>.suggestionsToArray(): String =
        JSONArray().apply {
            this@suggestionsToArray.filter(::isUsableProfile).forEach { player ->
                put(JSONObject().apply {
                    put("id", player.id.lowercase())
                    put("nickname", player.nickname.trim())
                    put("clubName", player.clubName ?: JSONObject.NULL)
                    put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
                    put("fullName", player.fullName ?: JSONObject.NULL)
                    put("elo", player.elo ?: JSONObject.NULL)
                    put("eloSource", player.eloSource ?: JSONObject.NULL)
                })
            }
        }.toString()

    /**
     * Wraps the array in an object under "suggestions" so the network parser can read it. Any
     * parse failure gives an empty list.
     */
    private fun String.suggestionsFromArray(): List<AndroidJudgePlayerSuggestion> = runCatching {
        val array = JSONArray(this)
        parseJudgePlayerSuggestions(JSONObject().put("suggestions", array).toString())
            .filter(::isUsableProfile)
    }.getOrDefault(emptyList())

    companion object {
        // Name of the preference file, which holds these keys as well as the hashed club keys.
        private const val PREFERENCES = "velvilin.event-roster-player-search.v1"
        private const val SNAPSHOTS = "suggestion-snapshots"
        private const val RECENTS = "explicitly-selected-recent-profiles"
        private const val MAX_CLUB_PLAYERS = 200
    }
}
