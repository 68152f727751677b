/*
 * Chooses which release screen to show from the server's update mode, the installed versions and
 * the release last presented. It also decides whether this launch should suppress rating prompts.
 */
package app.velvilin.client.experience

object AppReleasePolicy {
    /** A forced update coming from cached data is not enforced. */
    fun effectiveUpdateMode(mode: String, fromCache: Boolean): String =
        if (fromCache && mode == "force") "none" else mode

    fun decide(
        mode: String,
        currentVersion: String,
        previousInstalledVersion: String?,
        releaseId: String,
        releaseVersion: String,
        hasNotes: Boolean,
        lastPresentedReleaseId: String?,
        fromCache: Boolean = false,
    ): AppReleaseDecision {
        // True only after an upgrade, meaning a previous version is recorded and differs from the
        // current one.
        val presentedExistingRelease = previousInstalledVersion != null && previousInstalledVersion != currentVersion
        val forceAlreadyPresented = lastPresentedReleaseId == releaseId
        // A cached "force" becomes "none", so such a launch can still fall through to release
        // notes.
        val effectiveMode = effectiveUpdateMode(mode, fromCache)
        val kind = when {
            effectiveMode == "force" -> AppReleaseKind.FORCE_UPDATE
            // A soft update already presented for this release id is skipped, leaving the notes or
            // NONE cases.
            effectiveMode == "soft" && !forceAlreadyPresented -> AppReleaseKind.SOFT_UPDATE
            // Notes appear only when the running version is exactly the release version, notes
            // exist, and this id was not yet presented.
            presentedExistingRelease && releaseVersion == currentVersion && hasNotes &&
                lastPresentedReleaseId != releaseId -> AppReleaseKind.WHATS_NEW
            else -> AppReleaseKind.NONE
        }
        return AppReleaseDecision(
            kind = kind,
            blocksRatingThisSession = kind != AppReleaseKind.NONE || presentedExistingRelease,
        )
    }

    /**
     * Only a soft update or a what's-new screen reports itself as dismissable.
     */
    fun canDismiss(kind: AppReleaseKind): Boolean =
        kind != AppReleaseKind.FORCE_UPDATE && kind != AppReleaseKind.NONE
}
