/*
 * Loads one release payload when constructed, unless fetchOnInit is false, and turns it into an
 * observable presentation for the UI. The load runs in a coroutine on the main looper. A fresh
 * result is first handed back to the source to be saved, then passed to apply, which asks
 * AndroidReleasePlanner what to show and stores the installed version. dismiss records the shown
 * release id so the planner can skip that release later. close cancels a pending load and makes
 * later results and dismissals do nothing.
 */
package app.velvilin.android.release

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.network.VelviLinHttp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

class AndroidReleaseExperience internal constructor(
  context: Context,
  http: VelviLinHttp = VelviLinHttp(),
  private val currentVersion: String = "0.3.22",
  main: Handler = Handler(Looper.getMainLooper()),
  fetchOnInit: Boolean = true,
  distributionChannel: String = "direct",
  source: AndroidReleaseLoading? = null
) {
  /**
   * One preferences file holds the installed version, the per-channel last presented release id
   * and the per-channel cached payload used by the live source.
   */
  private val preferences = context.getSharedPreferences("velvilin-release", Context.MODE_PRIVATE)
  private val channel = androidReleaseChannel(distributionChannel)
  private val lastPresentedReleaseKey = androidReleaseStorageKey("last-presented-release", channel)
  private val source: AndroidReleaseLoading = source ?: LiveAndroidReleaseSource(
    http = http,
    preferences = preferences,
    requestPath = androidReleaseRequestPath(currentVersion, channel),
    cacheKey = androidReleaseStorageKey("cached-payload", channel)
  )
  /**
   * SupervisorJob keeps one failed child from cancelling the scope. The immediate main dispatcher
   * runs state updates on the main thread without re-posting when already there.
   */
  private val scope = CoroutineScope(SupervisorJob() + main.asCoroutineDispatcher().immediate)

  /**
   * Null means nothing should be shown. apply sets it and dismiss clears it.
   */
  val presentation: MutableState<AndroidReleasePresentation?> = mutableStateOf(null)

  /**
   * Copied from the planner decision in apply. It stays false when no payload was applied.
   */
  var releaseUiShownThisSession = false
    private set

  private var closed = false

  init {
    if (fetchOnInit) {
      scope.launch {
        // Any load failure other than cancellation becomes null, so nothing is shown. Cancellation
        // is rethrown so close() can still stop the coroutine.
        val snapshot = try {
          this@AndroidReleaseExperience.source.load()
        } catch (error: CancellationException) {
          throw error
        } catch (_: Exception) {
          null
        }
        // Throws if the scope was cancelled while loading, so a result that arrives after close()
        // is neither saved nor applied.
        ensureActive()
        if (!closed && snapshot != null) {
          // The snapshot is saved before it is applied. The source decides whether to persist it.
          this@AndroidReleaseExperience.source.save(snapshot)
          apply(snapshot.payload)
        }
      }
    }
  }

  fun close() {
    closed = true
    scope.cancel()
  }

  fun dismiss() {
    val visible = presentation.value ?: return
    // Kinds that the policy refuses to dismiss stay visible, and no release id is stored for them.
    if (closed || !AndroidReleasePlanner.canDismiss(visible.kind)) return
    // The stored id is passed to the planner as lastPresentedReleaseId on later apply calls.
    preferences.edit().putString(lastPresentedReleaseKey, visible.payload.releaseId).apply()
    presentation.value = null
  }

  /**
   * By default, previousVersion is the version written by the last apply, or null on a first run.
   */
  private fun apply(payload: AndroidReleasePayload, previousVersion: String? = preferences.getString("installed-version", null)) {
    val lastPresentedReleaseId = preferences.getString(lastPresentedReleaseKey, null)
    presentation.value = AndroidReleasePlanner.presentation(payload, currentVersion, previousVersion, lastPresentedReleaseId)
    releaseUiShownThisSession = AndroidReleasePlanner.decision(payload, currentVersion, previousVersion, lastPresentedReleaseId)
      .blocksRatingThisSession
    // The version is written only after the decision, so the planner sees the prior run's version.
    // A second apply in the same session would see currentVersion as the previous version.
    preferences.edit().putString("installed-version", currentVersion).apply()
  }

  internal fun showForDebug(kind: AndroidReleasePresentationKind) {
    // WhatsNew uses the running version as the release version. The update kinds use a fixed
    // string that differs from it.
    val version = if (kind == AndroidReleasePresentationKind.WhatsNew) currentVersion else "9.9"
    val payload = AndroidReleasePayload(
      releaseId = "android-ui-test",
      releaseVersion = version,
      title = "VelviLin",
      notes = listOf(
        AndroidReleaseNote(
          title = "Игры",
          body = "Запись и календарь стали понятнее."
        )
      ),
      updateMode = when (kind) {
        AndroidReleasePresentationKind.ForceUpdate -> AndroidUpdateMode.Force
        AndroidReleasePresentationKind.SoftUpdate -> AndroidUpdateMode.Soft
        AndroidReleasePresentationKind.WhatsNew -> AndroidUpdateMode.None
      },
      storeUrl = if (channel == "direct") "https://downloads.example/android/" else "https://play.google.com/store/apps/details?id=app.velvilin.android"
    )
    // The previous version is forced to differ from currentVersion, so the planner sees a version
    // change.
    apply(payload, previousVersion = "ui-previous-$currentVersion")
  }
}
