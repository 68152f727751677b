/*
 * Defines the ten-seat role deck and checks role assignments against it. roleLimit maps each role
 * to its card count, and both canAssign overloads compare a count with that limit, one of them
 * counting from the roles already dealt. isComplete requires every role to hit its limit exactly.
 */
package app.velvilin.shared

/** 10 игроков — 6 мирных, шериф, 2 мафии, дон. */
object SportsMafiaRoleDistributionRules {
    const val tableSize = 10

    const val civilianCards = 6
    const val sheriffCards = 1
    const val mafiaCards = 2
    const val donCards = 1
    /**
     * Red is 6 civilians plus the sheriff, and black is 2 mafia plus the don.
     */
    const val redCards = 7
    const val blackCards = 3

    fun roleLimit(role: SportsMafiaRole): Int = when (role) {
        SportsMafiaRole.Civilian -> civilianCards
        SportsMafiaRole.Sheriff -> sheriffCards
        SportsMafiaRole.Mafia -> mafiaCards
        SportsMafiaRole.Don -> donCards
    }

    fun canAssign(role: SportsMafiaRole, assignedCount: Int): Boolean {
        // For Sheriff with limit 1, count 0 returns true and count 1 returns false.
        return assignedCount < roleLimit(role)
    }

    fun canAssign(role: SportsMafiaRole, alreadyAssignedRoles: Iterable<SportsMafiaRole>): Boolean {
        return canAssign(role, roleCount(role, alreadyAssignedRoles))
    }

    fun isComplete(roles: Iterable<SportsMafiaRole>): Boolean {
        val counts = roles.groupingBy { it }.eachCount()
        // An absent role gives a null count, which never equals its limit, so the result is false.
        // Surplus copies of a role also fail.
        return SportsMafiaRole.entries.all { role ->
            counts[role] == roleLimit(role)
        }
    }

    fun roleCount(role: SportsMafiaRole, roles: Iterable<SportsMafiaRole>): Int {
        var count = 0
        for (item in roles) {
            if (item == role) count++
        }
        return count
    }
}
