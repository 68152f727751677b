/*
 * Returns true only when none of the setup, role assignment or result phases is active.
 */
package app.velvilin.shared

object SportsMafiaPhaseRules {
    fun canResolveGameInPhase(
        isSetup: Boolean,
        isRoleAssignment: Boolean,
        isResult: Boolean,
    ): Boolean = !isSetup && !isRoleAssignment && !isResult
}
