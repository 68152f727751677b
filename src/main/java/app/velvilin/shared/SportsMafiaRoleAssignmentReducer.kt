/*
 * Applies role-assignment edits to an immutable game snapshot and returns a modified copy, or null
 * when the phase, the player lookup or the role limit rejects the edit. Assignment state is kept
 * in two fields: the sorted seat numbers that already have a role, and the seat currently being
 * assigned. Each player's role lives on the player itself. Assigning or changing a role moves the
 * current seat to the lowest unassigned seat, while clearing and undoing point it back at the
 * cleared seat. The read-only queries derive the current player, the counts per role and whether
 * every seat is done from these same fields.
 */
package app.velvilin.shared

object SportsMafiaRoleAssignmentReducer {
    /**
     * The stored seat is used only while it still belongs to an unassigned player; otherwise the
     * lowest unassigned seat is used, so a pointer left on an assigned seat is skipped. The result
     * is null outside RoleAssignment or once every seat is assigned.
     */
    fun currentPlayerId(game: SportsMafiaGameSnapshot): String? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        val assigned = game.assignedRoleSeatNumbers.orEmpty().toSet()
        return game.roleAssignmentSeatNumber
            ?.let { seatNumber ->
                game.players.firstOrNull { player ->
                    player.seatNumber == seatNumber && player.seatNumber !in assigned
                }
            }
            ?.id
            ?: firstUnassignedPlayer(game)?.id
    }

    fun assignedPlayerIds(game: SportsMafiaGameSnapshot): List<String> {
        val assigned = game.assignedRoleSeatNumbers.orEmpty().toSet()
        return game.players
            .filter { it.seatNumber in assigned }
            .sortedBy { it.seatNumber }
            .map { it.id }
    }

    fun isAssigned(game: SportsMafiaGameSnapshot, playerId: String): Boolean {
        val player = game.players.firstOrNull { it.id == playerId } ?: return false
        return player.seatNumber in game.assignedRoleSeatNumbers.orEmpty()
    }

    /**
     * Only players whose seat is marked assigned are counted, so the role field of an unassigned
     * player is ignored.
     */
    fun assignedRoleCount(game: SportsMafiaGameSnapshot, role: SportsMafiaRole): Int {
        val assigned = game.assignedRoleSeatNumbers.orEmpty().toSet()
        return game.players.count { player ->
            player.seatNumber in assigned &&
                player.role == role
        }
    }

    /**
     * The count passed on includes every assigned holder of the role, including this player if
     * already assigned.
     */
    fun canAssignRole(game: SportsMafiaGameSnapshot, role: SportsMafiaRole): Boolean =
        SportsMafiaRoleDistributionRules.canAssign(role, assignedRoleCount(game, role))

    fun canChangeAssignedRole(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        role: SportsMafiaRole,
    ): Boolean {
        val player = game.players.firstOrNull { it.id == playerId } ?: return false
        if (!isAssigned(game, playerId)) return false
        // Keeping the same role leaves the count unchanged, so it is accepted without consulting
        // the limit.
        if (player.role == role) return true
        val assigned = game.assignedRoleSeatNumbers.orEmpty().toSet()
        // Count the role among the other assigned players only.
        val assignedCount = game.players.count { other ->
            other.id != playerId &&
                other.seatNumber in assigned &&
                other.role == role
        }
        return SportsMafiaRoleDistributionRules.canAssign(role, assignedCount)
    }

    fun assignRole(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        role: SportsMafiaRole,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        if (!canAssignRole(game, role)) return null

        // distinct keeps a re-assigned seat from appearing twice, and sorted keeps the list
        // ascending, as clearAssignedRole also does.
        val assignedSeatNumbers = (game.assignedRoleSeatNumbers.orEmpty() + player.seatNumber)
            .distinct()
            .sorted()
        val updated = game.copy(
            players = game.players.replacing(player.copy(role = role)),
            assignedRoleSeatNumbers = assignedSeatNumbers,
        )
        // The next seat is computed from the updated snapshot so the seat just assigned is
        // excluded. For example, with seats 1 to 10 and seats 1 and 2 assigned, it becomes 3. When
        // every seat is assigned, it becomes null.
        return updated.copy(
            roleAssignmentSeatNumber = firstUnassignedPlayer(updated)?.seatNumber,
        )
    }

    fun changeAssignedRole(
        game: SportsMafiaGameSnapshot,
        playerId: String,
        role: SportsMafiaRole,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        val player = game.players.firstOrNull { it.id == playerId } ?: return null
        if (!canChangeAssignedRole(game, playerId, role)) return null

        val updated = game.copy(
            players = game.players.replacing(player.copy(role = role)),
        )
        return updated.copy(
            roleAssignmentSeatNumber = firstUnassignedPlayer(updated)?.seatNumber,
        )
    }

    fun clearAssignedRole(
        game: SportsMafiaGameSnapshot,
        playerId: String,
    ): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        val player = game.players.firstOrNull { it.id == playerId } ?: return null

        // The role falls back to Civilian and the current seat points at this player, so this seat
        // is the next one to assign.
        return game.copy(
            players = game.players.replacing(player.copy(role = SportsMafiaRole.Civilian)),
            assignedRoleSeatNumbers = game.assignedRoleSeatNumbers.orEmpty()
                .filterNot { it == player.seatNumber }
                .distinct()
                .sorted(),
            roleAssignmentSeatNumber = player.seatNumber,
        )
    }

    fun undoLastAssignment(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        // The undone seat is the highest assigned seat number, whatever order the roles were given
        // in. For example, with seats [1, 2, 5] assigned, seat 5 is cleared.
        val assignedSeatNumber = game.assignedRoleSeatNumbers.orEmpty().maxOrNull() ?: return null
        val player = game.players.firstOrNull { it.seatNumber == assignedSeatNumber } ?: return null
        return clearAssignedRole(game, player.id)
    }

    fun resetRoleAssignment(game: SportsMafiaGameSnapshot): SportsMafiaGameSnapshot? {
        if (game.currentPhase != SportsMafiaPhase.RoleAssignment) return null
        return game.copy(
            players = game.players.map { player ->
                if (player.role == SportsMafiaRole.Civilian) {
                    player
                } else {
                    player.copy(role = SportsMafiaRole.Civilian)
                }
            },
            assignedRoleSeatNumbers = emptyList(),
            roleAssignmentSeatNumber = game.players.map { it.seatNumber }.minOrNull(),
        )
    }

    /**
     * The phase is finished only when the number of distinct assigned seats equals the number of
     * players; for example, 10 players need 10 distinct seats.
     */
    fun canFinish(game: SportsMafiaGameSnapshot): Boolean =
        game.currentPhase == SportsMafiaPhase.RoleAssignment &&
            game.assignedRoleSeatNumbers.orEmpty().distinct().size == game.players.size

    private fun firstUnassignedPlayer(game: SportsMafiaGameSnapshot): SportsMafiaPlayerSnapshot? {
        val assigned = game.assignedRoleSeatNumbers.orEmpty().toSet()
        return game.players
            .sortedBy { it.seatNumber }
            .firstOrNull { it.seatNumber !in assigned }
    }

    /**
     * Swaps in the player with a matching id and keeps the list order and all other entries
     * unchanged.
     */
    private fun List<SportsMafiaPlayerSnapshot>.replacing(
        player: SportsMafiaPlayerSnapshot,
    ): List<SportsMafiaPlayerSnapshot> =
        map { existing ->
            if (existing.id == player.id) player else existing
        }
}
