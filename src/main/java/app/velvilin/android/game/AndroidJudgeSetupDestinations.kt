/*
 * Keeps per-account judge choices in private shared preferences: the selected club, the chosen
 * event source per club, and which account and club first recorded each game. Keys join the
 * account and club, so writes are skipped when either is missing. Ownership is stored once per
 * game id as account/club and later compared with that pair. Recovery fills missing ownership
 * records from the sync outbox.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.SharedPreferences
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.io.File

internal class AndroidJudgeSetupDestinations(context: Context, private val account: String?) {
    private val prefs: SharedPreferences = context.getSharedPreferences("judge-setup-destinations", Context.MODE_PRIVATE)

    /**
     * Uses the stored club only if it is still among the given roles; otherwise falls back to the
     * first role's club, or null when the list is empty.
     */
    fun club(clubs: List<AndroidClubRole>): String? =
        prefs.getString("club:$account", null)
            ?.takeIf { stored -> clubs.any { it.clubId == stored } }
            ?: clubs.firstOrNull()?.clubId

    fun chooseClub(club: String) {
        if (account != null) prefs.edit().putString("club:$account", club).apply()
    }

    fun hasSelection(club: String?): Boolean =
        account != null && club != null && prefs.contains("source:$account:$club")

    fun source(club: String?): String? =
        prefs.getString("source:$account:$club", null)?.takeIf { it.isNotEmpty() }

    fun chooseSource(club: String?, id: String?) {
        if (account != null && club != null) {
            // A null id is stored as an empty string, so hasSelection reports a choice was made
            // while source returns null for it.
            prefs.edit().putString("source:$account:$club", id.orEmpty()).apply()
        }
    }

    fun recordGame(id: String, club: String?) {
        if (account == null || account.isBlank() || club.isNullOrBlank()) return
        val key = "game:$id"
        // The first record wins: an existing owner record is never overwritten.
        if (!prefs.contains(key)) prefs.edit().putString(key, "$account/$club").apply()
    }

    // Restores ownership of games that have no owner record yet from this account's outbox entries.
    fun recoverGameOwners(games: List<SportsMafiaGameSnapshot>, outbox: File) {
        if (account == null) return
        // Only games without an owner record are kept, mapped by id so outbox actions can look
        // them up.
        val recoverable = games.filterNotTo(mutableListOf()) { prefs.contains("game:${it.id}") }.associateBy { it.id }
        if (recoverable.isEmpty()) return
        // An unreadable or undecodable outbox yields no actions instead of failing the recovery.
        val actions = runCatching {
            outbox.readJudgeJson()?.let(::decodeJudgeSyncOutbox)
        }.getOrNull().orEmpty()
        actions
            .filter { it.owner == account }
            .forEach { action ->
                val game = recoverable[action.gameId] ?: return@forEach
                recordGame(game.id, AndroidJudgeGameBinding.from(game)?.clubId)
            }
    }

    fun ownsGame(id: String, club: String?): Boolean =
        account != null && club != null && prefs.getString("game:$id", null) == "$account/$club"
}
