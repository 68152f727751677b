/*
 * Holds one activity's sign-in state as Compose mutable states and sends every account action
 * through the account controller, the startup owner and the VK sign-in helper. A new session
 * reaches the UI only through persist, which saves it to the store first and then updates state,
 * reporting, the controller context and the startup core. signOut runs roughly the reverse order,
 * and only after the store has been cleared. Incoming URIs are split between VK redirects and
 * shared deep links; the link gate filters the deep links before they are exposed as pendingLink.
 */
package app.velvilin.android

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import app.velvilin.android.activity.AndroidActivityFeature
import app.velvilin.android.activity.AndroidActivityReporting
import app.velvilin.android.game.AndroidJudgeSetupActivity
import app.velvilin.android.network.AndroidClosedPlayer
import app.velvilin.android.network.AndroidDeepLink
import app.velvilin.android.network.VelviLinAuthApi
import app.velvilin.android.network.androidAuthOffline
import app.velvilin.android.network.androidDeepLink
import app.velvilin.android.network.exchangeAndroidVkAuth
import app.velvilin.android.network.sharedAndroidLink
import app.velvilin.android.network.signInAndroidDeveloper
import app.velvilin.android.network.signUpAndroid
import app.velvilin.android.session.AndroidAccountController
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidNativeStartupOwner
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.AndroidSessionStore
import app.velvilin.android.session.loadGuestPlayerSelection
import app.velvilin.android.session.loadOnboardingDone
import app.velvilin.android.session.saveGuestPlayerSelection
import app.velvilin.android.session.saveOnboardingDone
import app.velvilin.android.session.saveSavedNickname
import app.velvilin.client.links.LinkDeliveryGate
import app.velvilin.client.session.AccountSessionPolicy

/**
 * pushRegistration receives the outgoing session just before session is set to null, and only when
 * a session existed.
 */
class AndroidAppRuntime(
    private val activity: ComponentActivity,
    private val store: AndroidSessionStore = AndroidSessionStore(activity),
    private val auth: VelviLinAuthApi = VelviLinAuthApi(),
    private val pushRegistration: (AndroidSession) -> Unit = {},
) {
    // Receives a time in seconds from elapsedRealtime; only links it accepts become pendingLink.
    private val linkDelivery = LinkDeliveryGate()
    // Passed to launchClubOs so that its result callback runs on the main thread.
    private val main = Handler(Looper.getMainLooper())

    // Starts with whatever the store holds; null means signed out.
    val session = mutableStateOf(store.load())
    private val activityReporting = AndroidActivityReporting { session.value }
    // Pre-filled with a retry message when the store reported its storage unavailable at
    // construction.
    val signInError = mutableStateOf<String?>(
        if (store.storageUnavailable) "Сохранённый вход пока недоступен. Открой приложение ещё раз." else null,
    )
    val signingIn = mutableStateOf(false)
    val pendingLink = mutableStateOf<AndroidDeepLink?>(null)
    val guestPlayer = mutableStateOf(loadGuestPlayerSelection(activity))
    // Onboarding is shown only when it was never marked done, nobody is signed in and storage is
    // readable.
    val needsOnboarding = mutableStateOf(
        !loadOnboardingDone(activity) && session.value == null && !store.storageUnavailable,
    )

    // The controller reads the current token as its attempt context and writes back through
    // persist, signOut and the two sign-in states, so all of its results pass through this
    // runtime.
    private val accounts = AndroidAccountController(
        identity = { session.value?.token },
        persist = ::persist,
        clear = ::signOut,
        onBusy = { signingIn.value = it },
        onError = { signInError.value = it },
    )
    private val startup = AndroidNativeStartupOwner.create(accounts, session, auth)
    // The callback gets the VK result, whether the flow was linking an account, and the request id
    // that ties the exchange to the attempt the controller began.
    private val vk = AndroidVkSignIn(activity, owner = { session.value?.userId }) { result, linking, requestId ->
        accounts.exchangeExternal(
            requestId,
            { result.fold({ exchangeAndroidVkAuth(it) }, { Result.failure(it) }) },
        ) { signedIn ->
            if (linking) {
                // When linking, delivery happens only if the controller confirms the proof step,
                // and both delivered callbacks do nothing.
                if (accounts.finishExternalProof()) {
                    deliverVkSignIn(true, signedIn, {}, {})
                }
            } else {
                // For a plain sign-in, success and failure both go to completeExternal; a failure
                // reason is wrapped in IllegalStateException, and its message, or an empty string,
                // becomes the error text.
                deliverVkSignIn(
                    false,
                    signedIn,
                    { accounts.completeExternal(Result.success(it)) { error -> error.message ?: "" } },
                    { reason ->
                        accounts.completeExternal(Result.failure(IllegalStateException(reason))) { error ->
                            error.message ?: ""
                        }
                    },
                )
            }
        }
    }

    val coreVerified: MutableState<Boolean>
        get() = startup.coreVerified

    init {
        // Resume an unfinished VK flow, otherwise restore the saved session.
        vk.pendingFlow()?.let { (requestId, linking) -> accounts.beginExternal(linking, requestId) }
            ?: refreshSession()
        // Publishes the link entry point globally so that other code can start VK linking through
        // this runtime.
        AndroidAccountLinkBridge.startVk = ::startVkAccountLink
    }

    fun startVkSignIn() {
        // Returns without starting when a sign-in is running or when the controller declines to
        // begin; the bridge is consumed only after that check passes.
        if (signingIn.value || !accounts.beginExternal(false)) return
        AndroidAccountLinkBridge.consume()
        accounts.bindExternal(vk.start())
    }

    fun startVkAccountLink() {
        if (signingIn.value || !accounts.beginExternal(true)) return
        accounts.bindExternal(vk.start(true))
    }

    // For a VK redirect, if the controller does not already accept the stored request id, the
    // attempt is begun again first so that complete has an attempt to attach to.
    fun handleIncoming(uri: Uri?) {
        if (vk.isRedirect(uri)) {
            vk.pendingFlow()?.let { (requestId, linking) ->
                if (!accounts.acceptsExternal(requestId)) accounts.beginExternal(linking, requestId)
            }
            vk.complete(uri)
            return
        }
        if (uri != null) {
            val link = sharedAndroidLink(uri)
            val deepLink = androidDeepLink(link)
            // The gate receives seconds as a Double; for example, 12345 ms becomes 12.345.
            if (deepLink != null && linkDelivery.accept(link, SystemClock.elapsedRealtime() / 1000.0)) {
                pendingLink.value = deepLink
            }
        }
    }

    fun consumeLink() { pendingLink.value = null }

    fun openJudgeMode() {
        activity.startActivity(Intent(activity, AndroidJudgeSetupActivity::class.java))
    }

    fun openClubOs(clubId: String) {
        // Needs a verified core and a token, and otherwise returns silently with no error shown.
        if (!startup.coreVerified.value) return
        val token = session.value?.token ?: return
        launchClubOs(activity, token, clubId, main) {
            signInError.value = "Не удалось открыть Club OS"
        }
    }

    fun refreshStartupEnrichment() {
        startup.refreshEnrichment()
    }

    fun refreshSession() {
        // Reloads from the store only when signed out and idle. A stored session resets startup
        // before it is set. Unavailable storage shows the retry message and returns before the
        // refresh call.
        if (session.value == null && !signingIn.value) {
            val stored = store.load()
            if (stored != null) {
                startup.reset()
                session.value = stored
                accounts.contextChanged()
                signInError.value = null
            } else if (store.storageUnavailable) {
                signInError.value = "Сохранённый вход пока недоступен. Открой приложение ещё раз."
                return
            }
        }
        // Runs with the restored session or the current one, which may still be null.
        accounts.refresh(
            current = session.value,
            fetch = auth::fetchMe,
        )
    }

    fun signIn(email: String, password: String) {
        authenticate({ auth.signIn(email, password) }) { "Не удалось войти" }
    }

    fun signInDeveloper() {
        authenticate(::signInAndroidDeveloper) {
            if (androidAuthOffline(it)) "Нет сети. Проверь интернет и попробуй снова."
            else "Не удалось войти как разработчик"
        }
    }

    fun signUp(email: String, password: String, nickname: String, fullName: String) {
        authenticate({ signUpAndroid(email, password, nickname, fullName) }) { "Не удалось создать аккаунт" }
    }

    fun selectGuestPlayer(player: AndroidClosedPlayer) {
        val selection = AndroidGuestPlayerSelection(player.id, player.nickname)
        saveGuestPlayerSelection(activity, selection)
        saveSavedNickname(activity, player.nickname)
        guestPlayer.value = selection
        skipOnboarding()
    }

    fun skipOnboarding() {
        saveOnboardingDone(activity)
        needsOnboarding.value = false
    }

    fun signOutIfSessionMatches(token: String?) {
        // Signs out only for matching credentials, so a caller holding an older token cannot end a
        // newer session.
        if (AccountSessionPolicy.matchesCredentials(session.value?.token, token)
            && accounts.acceptsProfileChanges()
        ) {
            signOut()
        }
    }

    fun signOut() {
        // If clearing the store throws, nothing else changes and the user stays signed in with an
        // error shown.
        try {
            store.clear()
        } catch (e: Exception) {
            signInError.value = "Не удалось сохранить выход. Попробуй ещё раз."
            return
        }
        // Reporting is told before and after the session changes, and pushRegistration sees the old
        // session before it is nulled.
        activityReporting.sessionWillChange()
        accounts.invalidate()
        startup.reset()
        vk.cancelPending()
        AndroidAccountLinkBridge.consume()
        session.value?.let(pushRegistration)
        session.value = null
        activityReporting.sessionDidChange()
        signInError.value = null
    }

    private fun authenticate(action: () -> Result<AndroidSession>, fail: (Throwable) -> String) {
        // Ignored while a sign-in is running; any pending VK flow is cancelled before the
        // controller authenticates.
        if (signingIn.value) return
        vk.cancelPending()
        accounts.authenticate(action, fail)
    }

    fun attachActivityReporting() = activityReporting.attach()

    fun reportVisibleActivityFeature(feature: AndroidActivityFeature) {
        activityReporting.featureDidChange(feature)
    }

    // Closes reporting, the controller and the startup owner, in that order, after releasing the
    // global link entry point if this runtime still holds it.
    fun close() {
        if (AndroidAccountLinkBridge.startVk == ::startVkAccountLink) AndroidAccountLinkBridge.startVk = {}
        activityReporting.close()
        accounts.close()
        startup.close()
    }

    fun persistSession(value: AndroidSession) {
        // Ignored when signed out. Otherwise it accepts an update only for the same user with
        // matching credentials and only while profile changes are accepted.
        val current = session.value ?: return
        if (current.userId == value.userId
            && AccountSessionPolicy.matchesCredentials(current.token, value.token)
            && accounts.acceptsProfileChanges()
        ) {
            persist(value)
        }
    }

    // Saves before updating state, so a failed save leaves the old session in place and shows an
    // error; a successful save also marks onboarding done.
    private fun persist(value: AndroidSession) {
        try {
            store.save(value)
        } catch (e: Exception) {
            signInError.value = "Не удалось сохранить вход. Попробуй ещё раз."
            return
        }
        session.value = value
        activityReporting.sessionDidChange()
        accounts.contextChanged()
        startup.acceptFreshCore(value)
        skipOnboarding()
    }
}
