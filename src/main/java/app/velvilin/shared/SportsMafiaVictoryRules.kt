/*
 * Judges a match from the number of alive players per team and tells which roles share a result.
 * The snapshot overload keeps only alive players, counts Red and Black roles and hands the counts
 * to the count overload, which returns null while play continues.
 */
package app.velvilin.shared

object SportsMafiaVictoryRules {
    fun winningTeam(redAliveCount: Int, blackAliveCount: Int): SportsMafiaWinningTeam? = when {
        // Tested first, so 0 Red and 0 Black alive yields Civilians.
        blackAliveCount <= 0 -> SportsMafiaWinningTeam.Civilians
        // Example: 2 Red and 2 Black alive gives Mafia; 3 Red and 2 Black gives null.
        blackAliveCount >= redAliveCount -> SportsMafiaWinningTeam.Mafia
        else -> null
    }

    fun winningTeam(players: Iterable<SportsMafiaPlayerSnapshot>): SportsMafiaWinningTeam? {
        val alivePlayers = players.filter(SportsMafiaPlayerSnapshot::isAlive)
        val redAliveCount = alivePlayers.count { it.role.team == SportsMafiaTeam.Red }
        val blackAliveCount = alivePlayers.count { it.role.team == SportsMafiaTeam.Black }
        return winningTeam(redAliveCount = redAliveCount, blackAliveCount = blackAliveCount)
    }

    fun playerBelongsToWinningTeam(
        player: SportsMafiaPlayerSnapshot,
        winningTeam: SportsMafiaWinningTeam,
    ): Boolean = playerBelongsToWinningTeam(
        role = player.role,
        winningTeam = winningTeam,
    )

    fun playerBelongsToWinningTeam(
        role: SportsMafiaRole,
        winningTeam: SportsMafiaWinningTeam,
    ): Boolean = when (winningTeam) {
        SportsMafiaWinningTeam.Civilians -> role.team == SportsMafiaTeam.Red
        SportsMafiaWinningTeam.Mafia -> role.team == SportsMafiaTeam.Black
        // Neither winningTeam overload returns Draw, and a Draw matches no role.
        SportsMafiaWinningTeam.Draw -> false
    }
}
