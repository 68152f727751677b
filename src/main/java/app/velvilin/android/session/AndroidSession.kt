/*
 * Holds one signed-in account's credentials, profile fields and club roles as an immutable value,
 * with derived views for a display name and the judge-mode clubs.
 */
package app.velvilin.android.session

import app.velvilin.client.playerProgress.PlayerAchievementSnapshot

data class AndroidSession(
    val token: String,
    val userId: String,
    val nickname: String,
    val clubRoles: List<AndroidClubRole> = emptyList(),
    val achievements: List<String> = emptyList(),
    val email: String? = null,
    val requiresRecoveryCredentials: Boolean = false,
    val needsProfileSetup: Boolean = false,
    val city: String = "",
    val achievementProgress: List<PlayerAchievementSnapshot> = emptyList(),
    val homeClubId: String = "",
    val homeClubName: String = "",
    val avatarUrl: String = "",
    val playerId: String = "",
    val homeClubLogoUrl: String = "",
    val homeClubLogoBackground: String = "dark",
    val enrichmentLoaded: Boolean = false,
) {
    /**
     * Falls back to the literal "VelviLin" when nickname is empty or whitespace only.
     */
    val displayName: String
        get() = nickname.ifBlank { "VelviLin" }

    /** Judge-mode clubs, deduplicated case-insensitively by club id; roles without a club id are all kept. */
    val judgeClubs: List<AndroidClubRole>
        get() {
            // The set is created on each getter call, so only the first role per id survives
            // within one evaluation; e.g. ids "C1" and "c1" keep just the "C1" role.
            val seen = mutableSetOf<String>()
            return clubRoles.filter { it.grantsJudgeMode }.filter { role ->
                role.clubId.isBlank() || seen.add(role.clubId.lowercase())
            }
        }

    /**
     * Rebuilds the filtered list on every access.
     */
    val judgeClubCount: Int
        get() = judgeClubs.size
}
