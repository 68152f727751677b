/*
 * Stateless checks that allow night actions only while it is night, and some only for a valid
 * target.
 */
package app.velvilin.shared

object SportsMafiaNightRules {
    fun canClearCheckTarget(isNight: Boolean): Boolean = isNight

    fun canSetMafiaMissed(isNight: Boolean): Boolean = isNight

    fun canSetKillTarget(isNight: Boolean, targetIsAlive: Boolean): Boolean {
        return isNight && targetIsAlive
    }

    fun canSetCheckTarget(isNight: Boolean, targetExists: Boolean): Boolean {
        return isNight && targetExists
    }

    /**
     * Night can end only once the mafia has either chosen a kill target or been marked as missed.
     */
    fun canFinishNight(isNight: Boolean, hasKillTarget: Boolean, mafiaMissed: Boolean): Boolean {
        return isNight && (hasKillTarget || mafiaMissed)
    }

    fun shouldStartFinalSpeechAfterNight(targetIsAlive: Boolean): Boolean = targetIsAlive
}
