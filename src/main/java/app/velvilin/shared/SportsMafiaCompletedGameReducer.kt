/*
 * Builds and edits each player's point breakdown (victory, positive, negative, total) for a
 * completed game snapshot, and renames players. A draw breakdown takes precedence over everything
 * else. Otherwise victory is 1.0 for members of the winning team and 0.0 for anyone else. The
 * positive and negative components come from the stored maps when either holds the player, or else
 * are split out of the summary total. Editors check `canEditPoints`, read the current breakdown,
 * and write all three maps through `setPointComponents`. Each editor returns a new snapshot via
 * `copy`, or null when the player is unknown or editing is refused.
 */
package app.velvilin.shared

object SportsMafiaCompletedGameReducer {
    fun pointBreakdown(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaProtocolPointBreakdown? {
        // An unknown player yields null, and every editor passes that null on as a rejected edit.
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val drawResultBreakdown = SportsMafiaDrawResultReducer.pointBreakdown(game)
        // The draw breakdown is built from the game alone, without `playerId`, and it overrides
        // even stored components.
        if (drawResultBreakdown != null) return drawResultBreakdown

        val victoryPoints = if (
            game.winningTeam != null &&
            SportsMafiaVictoryRules.playerBelongsToWinningTeam(player.role, game.winningTeam)
        ) {
            1.0
        } else {
            0.0
        }
        // A key in either map switches to the stored-component path, even if its value is 0.0.
        val hasExplicitPositivePoints = game.positivePointsByPlayerId?.containsKey(playerId) == true
        val hasExplicitNegativePoints = game.negativePointsByPlayerId?.containsKey(playerId) == true
        if (!hasExplicitPositivePoints && !hasExplicitNegativePoints) {
            // No stored components: split the summary total around the victory points.
            val bonusPoints = game.bonusPointsByPlayerId?.get(playerId)
            val total = SportsMafiaProtocolSummaryRules.playerPoints(
                savedPoints = bonusPoints ?: 0.0,
                hasSavedPoints = bonusPoints != null,
                hasWinningTeam = game.winningTeam != null,
                playerBelongsToWinningTeam = victoryPoints > 0,
                smallTechnicalFouls = player.smallTechnicalFouls ?: 0,
                bigTechnicalFouls = player.bigTechnicalFouls ?: 0,
            )
            // Example: victory 1.0 with total 0.7 gives positive 0 and negative 0.3; victory 0
            // with total 0.4 gives positive 0.4 and negative 0.
            val positivePart = maxOf(0.0, total - victoryPoints)
            val negativePart = maxOf(0.0, victoryPoints - total)
            return SportsMafiaProtocolPointBreakdown(
                victory = victoryPoints,
                positive = positivePart,
                negative = negativePart,
                total = total,
            )
        }
        // When only the other map holds the player, the missing component counts as 0.0.
        val positivePart = normalizedComponent(game.positivePointsByPlayerId?.get(playerId) ?: 0.0)
        val negativePart = normalizedComponent(game.negativePointsByPlayerId?.get(playerId) ?: 0.0)
        return SportsMafiaProtocolPointBreakdown(
            victory = victoryPoints,
            positive = positivePart,
            negative = negativePart,
            total = normalizedNet(victoryPoints + positivePart - negativePart),
        )
    }

    fun setPositivePoints(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        points: Double,
    ): SportsMafiaGameSnapshot? {
        // The new positive value replaces the old one, and the current negative value is kept.
        if (!SportsMafiaDrawResultReducer.canEditPoints(game)) return null
        val breakdown = pointBreakdown(game, playerId) ?: return null
        return setPointComponents(game, playerId, points, breakdown.negative)
    }

    fun setNegativePoints(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        points: Double,
    ): SportsMafiaGameSnapshot? {
        if (!SportsMafiaDrawResultReducer.canEditPoints(game)) return null
        val breakdown = pointBreakdown(game, playerId) ?: return null
        return setPointComponents(game, playerId, breakdown.positive, points)
    }

    fun incrementPositivePoints(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaGameSnapshot? {
        val breakdown = pointBreakdown(game, playerId) ?: return null
        // Example: positive 0.3 becomes 0.4. Rounding to tenths keeps repeated 0.1 steps from
        // drifting.
        return setPositivePoints(game, playerId, roundedTenth(breakdown.positive + 0.1))
    }

    fun incrementNegativePoints(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaGameSnapshot? {
        val breakdown = pointBreakdown(game, playerId) ?: return null
        return setNegativePoints(game, playerId, roundedTenth(breakdown.negative + 0.1))
    }

    fun toggleNetPointsSign(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaGameSnapshot? {
        if (!SportsMafiaDrawResultReducer.canEditPoints(game)) return null
        val breakdown = pointBreakdown(game, playerId) ?: return null
        // A zero total flips to a small penalty instead of staying zero.
        val toggledTotal = if (breakdown.total == 0.0) -0.5 else -breakdown.total
        // Example: victory 1.0 and total 1.4 toggle to -1.4, which is stored as positive 0 and
        // negative 2.4.
        if (game.positivePointsByPlayerId?.containsKey(playerId) == true ||
            game.negativePointsByPlayerId?.containsKey(playerId) == true
        ) {
            // Stored components drive the breakdown, so they are rewritten to give the toggled total.
            return setPointComponents(
                game,
                playerId,
                maxOf(0.0, toggledTotal - breakdown.victory),
                maxOf(0.0, breakdown.victory - toggledTotal),
            )
        }
        // Without stored components, only the bonus map changes.
        return game.copy(
            bonusPointsByPlayerId = (game.bonusPointsByPlayerId ?: emptyMap()) + (playerId to normalizedNet(toggledTotal)),
        )
    }

    /**
     * A name that is blank after trimming, or an unknown id, yields null. `sourceUserId` is
     * overwritten even when null. This edit does not check `canEditPoints`.
     */
    fun updatePlayer(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        name: String,
        sourceUserId: String?,
    ): SportsMafiaGameSnapshot? {
        val updatedName = name.trim()
        if (updatedName.isEmpty()) return null
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        val updatedPlayer = player.copy(
            sourceUserId = sourceUserId,
            name = updatedName,
        )
        return game.copy(
            players = game.players.map { item ->
                if (item.id == playerId) updatedPlayer else item
            },
        )
    }

    /**
     * Delegates to the note projection, which decides which players have protocol notes.
     */
    fun protocolNotePlayerIds(game: SportsMafiaGameSnapshot): List<String> =
        SportsMafiaProtocolNoteProjection.playerIds(game)

    fun hasProtocolEntries(game: SportsMafiaGameSnapshot): Boolean =
        SportsMafiaProtocolNoteProjection.hasEntries(game)

    /**
     * Re-reads the breakdown only for its victory value. The net is written to the bonus map so
     * that the summary path and the stored path agree. Both component maps gain the player, so
     * later breakdowns use the stored path.
     */
    private fun setPointComponents(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        positivePoints: Double,
        negativePoints: Double,
    ): SportsMafiaGameSnapshot? {
        val breakdown = pointBreakdown(game, playerId) ?: return null
        val normalizedPositive = normalizedComponent(positivePoints)
        val normalizedNegative = normalizedComponent(negativePoints)
        val netPoints = normalizedNet(breakdown.victory + normalizedPositive - normalizedNegative)

        return game.copy(
            positivePointsByPlayerId = (game.positivePointsByPlayerId ?: emptyMap()) + (playerId to normalizedPositive),
            negativePointsByPlayerId = (game.negativePointsByPlayerId ?: emptyMap()) + (playerId to normalizedNegative),
            bonusPointsByPlayerId = (game.bonusPointsByPlayerId ?: emptyMap()) + (playerId to netPoints),
        )
    }

    /**
     * Negative input is clamped to 0. Values with magnitude below 0.0001 become exactly 0.0.
     */
    private fun normalizedComponent(points: Double): Double =
        maxOf(0.0, points).takeIf { kotlin.math.abs(it) >= 0.0001 } ?: 0.0

    /**
     * Rounds to hundredths, so 1.234 becomes 1.23. Near-zero results, including -0.0, collapse to
     * 0.0.
     */
    private fun normalizedNet(points: Double): Double =
        (kotlin.math.round(points * 100.0) / 100.0).takeIf { kotlin.math.abs(it) >= 0.0001 } ?: 0.0

    /**
     * Clamps at 0 before rounding to tenths, so negative input always yields 0.0.
     */
    private fun roundedTenth(points: Double): Double =
        (kotlin.math.round(maxOf(0.0, points) * 10.0) / 10.0).takeIf { kotlin.math.abs(it) >= 0.0001 } ?: 0.0
}
