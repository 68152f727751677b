/*
 * Adapts native release payloads to the shared AppReleasePolicy. decision passes the policy inputs
 * through unchanged. presentation turns the chosen kind into a native presentation, or null when
 * nothing should be shown. canDismiss maps the native kind back so the policy can rule on
 * dismissal.
 */
package app.velvilin.android.release

import app.velvilin.client.experience.AppReleaseDecision
import app.velvilin.client.experience.AppReleaseKind
import app.velvilin.client.experience.AppReleasePolicy

internal object AndroidReleasePlanner {
  fun decision(
    payload: AndroidReleasePayload,
    currentVersion: String,
    previousInstalledVersion: String?,
    lastPresentedReleaseId: String?
  ): AppReleaseDecision = AppReleasePolicy.decide(
    mode = payload.updateMode.name.lowercase(),
    currentVersion = currentVersion,
    previousInstalledVersion = previousInstalledVersion,
    releaseId = payload.releaseId,
    releaseVersion = payload.releaseVersion,
    hasNotes = payload.notes.isNotEmpty(),
    lastPresentedReleaseId = lastPresentedReleaseId
  )

  fun presentation(
    payload: AndroidReleasePayload,
    currentVersion: String,
    previousInstalledVersion: String?,
    lastPresentedReleaseId: String?
  ): AndroidReleasePresentation? {
    // A NONE decision maps to null, so presentation returns no presentation at all.
    val kind = decision(payload, currentVersion, previousInstalledVersion, lastPresentedReleaseId).kind
      .toNativeKind() ?: return null
    return AndroidReleasePresentation(kind = kind, payload = payload)
  }

  fun canDismiss(kind: AndroidReleasePresentationKind): Boolean =
    AppReleasePolicy.canDismiss(
      when (kind) {
        // This is the reverse of toNativeKind, so each native kind round-trips to the same policy
        // kind.
        AndroidReleasePresentationKind.ForceUpdate -> AppReleaseKind.FORCE_UPDATE
        AndroidReleasePresentationKind.SoftUpdate -> AppReleaseKind.SOFT_UPDATE
        AndroidReleasePresentationKind.WhatsNew -> AppReleaseKind.WHATS_NEW
      }
    )

  private fun AppReleaseKind.toNativeKind(): AndroidReleasePresentationKind? = when (this) {
    AppReleaseKind.FORCE_UPDATE -> AndroidReleasePresentationKind.ForceUpdate
    AppReleaseKind.SOFT_UPDATE -> AndroidReleasePresentationKind.SoftUpdate
    AppReleaseKind.WHATS_NEW -> AndroidReleasePresentationKind.WhatsNew
    AppReleaseKind.NONE -> null
  }
}
