/*
 * Turns a loading phase, an optional progress snapshot, account identity and achievements into one
 * PlayerHomeProjection for the player home screen. project first settles which player is shown. If
 * no snapshot matches that player, it returns a placeholder projection. Otherwise it derives sync
 * status, home phase, a recent-games summary, qualification and two featured achievements from the
 * matched snapshot. The object keeps no state, and normalizedID makes every player ID comparison
 * ignore surrounding whitespace and letter case.
 */
package app.velvilin.client.playerProgress

import app.velvilin.client.resources.ResourcePhase

object PlayerHomeProjector {
    /**
     * hasSuccessfulResponse and isOffline only affect syncStatus; every other output comes from
     * the matched snapshot and the achievements list.
     */
    fun project(
        phase: ResourcePhase,
        progress: PlayerProgressSnapshot?,
        isAuthenticated: Boolean,
        playerID: String?,
        accountPlayerID: String?,
        achievements: List<PlayerAchievementSnapshot>,
        hasSuccessfulResponse: Boolean = false,
        isOffline: Boolean = false,
    ): PlayerHomeProjection {
        // Normalized so that " ABC " and "abc" name the same player; null or blank becomes null.
        val linkedID = accountPlayerID.normalizedID()
        // A signed-in account with no usable linked player stops here, before any explicit
        // playerID is looked at.
        if (isAuthenticated && linkedID == null) return PlayerHomeProjection(PlayerHomePhase.COMPLETE_PROFILE)
        // An explicit playerID wins over the linked one, which is a fallback only when
        // authenticated; a guest with neither is asked to select a player.
        val selectedID = (playerID.normalizedID() ?: linkedID.takeIf { isAuthenticated })
            ?: return PlayerHomeProjection(PlayerHomePhase.SELECT_PLAYER, isGuest = true)
        // A snapshot is used only when the phase is not UNSELECTED and its normalized playerId
        // equals the selected ID, so data for another player is never shown.
        val matched = progress?.takeIf {
            phase != ResourcePhase.UNSELECTED && it.playerId.normalizedID() == selectedID
        } ?: return when (phase) {
            // The fetch has finished or failed with nothing usable for this player, so the screen
            // offers picking another player.
            ResourcePhase.FAILED, ResourcePhase.LOADED -> PlayerHomeProjection(
                phase = PlayerHomePhase.UNAVAILABLE,
                playerId = selectedID,
                isGuest = !isAuthenticated,
                showsRetry = true,
                syncStatus = PlayerHomeSyncStatus.UNAVAILABLE,
            )
            // Still fetching with no matching snapshot, so the screen shows loading with a
            // refreshing indicator.
            ResourcePhase.LOADING -> PlayerHomeProjection(
                phase = PlayerHomePhase.LOADING,
                playerId = selectedID,
                isGuest = !isAuthenticated,
                syncStatus = PlayerHomeSyncStatus.REFRESHING,
            )
            // UNSELECTED also shows loading, but syncStatus keeps the projection's default.
            ResourcePhase.UNSELECTED -> PlayerHomeProjection(
                phase = PlayerHomePhase.LOADING,
                playerId = selectedID,
                isGuest = !isAuthenticated,
            )
        }
        // Offline wins for both FAILED and LOADED. A FAILED fetch with matched data shows SAVED.
        // LOADED shows UPDATED only when hasSuccessfulResponse is set.
        val syncStatus = when {
            phase == ResourcePhase.FAILED && isOffline -> PlayerHomeSyncStatus.OFFLINE
            phase == ResourcePhase.FAILED -> PlayerHomeSyncStatus.SAVED
            phase == ResourcePhase.LOADED && isOffline -> PlayerHomeSyncStatus.OFFLINE
            phase == ResourcePhase.LOADED && hasSuccessfulResponse -> PlayerHomeSyncStatus.UPDATED
            phase == ResourcePhase.LOADED -> PlayerHomeSyncStatus.SAVED
            phase == ResourcePhase.LOADING -> PlayerHomeSyncStatus.REFRESHING
            else -> PlayerHomeSyncStatus.HIDDEN
        }

        // Metrics with zero games count as absent; this drives the phase, summary, qualification
        // and recent-game lists.
        val latestPlayed = matched.metrics?.takeIf { it.gamesPlayed > 0 }
        val historyTruth = matched.history?.takeIf { it.appearances > 0 }
        // Prefers gamesUntilQualified when present; otherwise required minus played, floored at
        // zero. For example, 10 required and 7 played gives 3, and 12 played gives 0.
        val qualificationRemaining = (
            matched.gamesUntilQualified
                ?: (matched.qualificationGames - (matched.metrics?.gamesPlayed ?: 0))
            ).coerceAtLeast(0)
        // Played games choose between FIRST_GAMES and READY; without them, any history appearances
        // give HISTORY_ONLY, else EMPTY.
        val phaseResult = when {
            latestPlayed != null -> if (qualificationRemaining > 0) {
                PlayerHomePhase.FIRST_GAMES
            } else {
                PlayerHomePhase.READY
            }
            historyTruth != null -> PlayerHomePhase.HISTORY_ONLY
            else -> PlayerHomePhase.EMPTY
        }

        // Insights only apply when they were computed for the scope's rating system.
        val insight = matched.insights?.takeIf {
            it.ratingSystem == matched.scopeRatingSystem
        }
        val eveningGame = insight?.evening
        // For a club-season scope without a matching insight, recent games are hidden instead of
        // falling back to the snapshot's own list.
        val recentSource = if (matched.scopeSource == "club-season" && insight == null) {
            emptyList()
        } else {
            insight?.recentGames ?: matched.recentGames
        }
        // At most three recent games, and only when the metrics show played games.
        val sourceRecent = if (latestPlayed != null) {
            recentSource.take(3)
        } else {
            emptyList()
        }
        val recentResults = if (latestPlayed != null) {
            // An evening insight's games replace the three-game slice.
            eveningGame?.games ?: sourceRecent
        } else {
            emptyList()
        }

        // Totals come from recentResults and are null when it is empty. For example, scores 1.5,
        // -0.5 and 2.0 give points 3.0, fromGames 3.5 and penalties -0.5.
        val summary = latestPlayed?.let {
            PlayerHomeSummary(
                scopeLabel = matched.scopeLabel,
                isCompleteEvening = eveningGame != null,
                points = recentResults.takeIf { it.isNotEmpty() }?.sumOf { game -> game.scorePoints },
                positivePoints = recentResults.takeIf { it.isNotEmpty() }?.sumOf { game ->
                    game.scorePoints.coerceAtLeast(0.0)
                },
                negativePoints = recentResults.takeIf { it.isNotEmpty() }?.sumOf { game ->
                    game.scorePoints.coerceAtMost(0.0)
                },
                wins = recentResults.takeIf { it.isNotEmpty() }?.count { it.isWinner },
                gamesPlayed = recentResults.takeIf { it.isNotEmpty() }?.size,
                rating = it.ratingPoints,
                ratingDelta = insight?.ratingDelta,
                previousRating = insight?.previousRating,
                rank = insight?.rank,
                previousRank = insight?.previousRank,
                eveningId = eveningGame?.id,
                eveningTitle = eveningGame?.title,
                eveningPlayedAt = eveningGame?.playedAt,
            )
        }
        // Built only when the player has games and the scope has a positive game requirement.
        val qualification = latestPlayed
            ?.takeIf { matched.qualificationGames > 0 }
            ?.let {
                PlayerHomeQualification(
                    played = it.gamesPlayed,
                    required = matched.qualificationGames,
                )
            }

        // Achievements are only shown for the signed-in player's own profile.
        val eligibleAchievements = if (
            isAuthenticated &&
            accountPlayerID.normalizedID() == matched.playerId.normalizedID()
        ) {
            achievements.filterNot { it.isHidden }
        } else {
            emptyList()
        }
        // The most recently awarded unlocked achievement; on equal timestamps the larger id wins,
        // so the choice is deterministic.
        val topAchievement = eligibleAchievements
            .asSequence()
            .filter { it.isUnlocked && it.awardedAtEpochMillis != null }
            .maxWithOrNull(
                compareBy<PlayerAchievementSnapshot> { it.awardedAtEpochMillis }
                    .thenBy { it.id },
            )
            ?.toHomeAchievement()
        // The locked achievement closest to completion; 3/4 (0.75) beats 5/10 (0.5), and ties go
        // to the smaller id. Requiring currentValue > 0 and below targetValue keeps targetValue
        // positive, so the ratio never divides by zero.
        val nextAchievement = eligibleAchievements
            .filterNot { it.isUnlocked }
            .filter { it.currentValue > 0 && it.currentValue < it.targetValue }
            .sortedWith(
                compareByDescending<PlayerAchievementSnapshot> {
                    it.currentValue.toDouble() / it.targetValue
                }.thenBy { it.id },
            )
            .firstOrNull()
            ?.toHomeAchievement()

        // isFromCache is true whenever the phase is LOADING or FAILED, even though a snapshot
        // matched.
        return PlayerHomeProjection(
            phase = phaseResult,
            playerId = matched.playerId,
            nickname = matched.nickname,
            isGuest = !isAuthenticated,
            isStale = phase == ResourcePhase.LOADING || phase == ResourcePhase.FAILED,
            syncStatus = syncStatus,
            summary = summary,
            qualification = qualification,
            recentGames = sourceRecent,
            totalGames = matched.metrics?.gamesPlayed,
            history = historyTruth,
            achievement = topAchievement,
            nextAchievement = nextAchievement,
            asOf = matched.asOf,
            scopeSource = matched.scopeSource,
            scopeRatingSystem = matched.scopeRatingSystem,
            scopeClubId = matched.scopeClubId,
            scopeClubName = matched.scopeClubName,
            scopeStartsOn = matched.scopeStartsOn,
            scopeEndsOn = matched.scopeEndsOn,
            provisional = matched.provisional,
            requiresSeasonReview = PlayerProgressPolicy.requiresSeasonReview(matched.warnings),
            // Review warnings are reported separately; any other warning counts here.
            hasOtherWarnings = matched.warnings.any {
                // Matching is by exact string, so any other code, including an unfamiliar one,
                // sets hasAnyWarnings.
                it !in setOf(
                    "season_game_revision_requires_review",
                    "season_source_requires_review",
                )
            },
            summaryGames = recentResults,
            trend = insight?.trend,
            tournamentHighlights = matched.tournamentHighlights,
        )
    }

    /**
     * Trims and lowercases the ID; blank input yields null just as null does.
     */
    private fun String?.normalizedID(): String? =
        this?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /**
     * Only the fields the home screen shows are passed on; isHidden and awardedAtEpochMillis are
     * not.
     */
    private fun PlayerAchievementSnapshot.toHomeAchievement() = PlayerHomeAchievement(
        id = id,
        title = title,
        description = description,
        current = currentValue,
        target = targetValue,
        isUnlocked = isUnlocked,
    )
}
