/*
 * Composes the app's root shell: it shows one full-screen pane (player search, onboarding or
 * profile setup) or the tabbed scaffold, and draws deep-link overlays on top of the tabs.
 * Navigation state lives in saveable variables. LaunchedEffects update them when the session or
 * the deep link changes, and callbacks handed to child screens change them in response to user
 * actions. A deep link first writes ids into this state. The Games screen clears the one-shot ids
 * once it has used them. Tab-bar visibility is derived from the same state and provided to
 * descendants through a composition local.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection

import app.velvilin.android.activity.AndroidActivityFeature
import app.velvilin.android.network.AndroidClosedPlayer
import app.velvilin.android.network.AndroidDeepLink
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidPlayerProgressDiskCache
import app.velvilin.android.session.AndroidPlayerProgressStore
import app.velvilin.android.session.AndroidPlayerStatisticsStore
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.progressPlayerId
import app.velvilin.android.session.saveSavedCity

/**
 * Root Android shell, including signed-out tabs.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AndroidAppScaffold(
    session: AndroidSession? = null,
    coreVerified: Boolean = true,
    signInError: String? = null,
    signingIn: Boolean = false,
    onSignIn: (String, String) -> Unit = { _, _ -> },
    onSignInVk: () -> Unit = {},
    onSignInDeveloper: () -> Unit = {},
    onSignUp: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onSignOut: () -> Unit = {},
    onSession: (AndroidSession) -> Unit = {},
    onOpenJudgeMode: () -> Unit,
    onOpenClubOs: (String) -> Unit = {},
    onRefreshEnrichment: () -> Unit = {},
    deepLink: AndroidDeepLink? = null,
    onDeepLinkConsumed: () -> Unit = {},
    needsOnboarding: Boolean = false,
    guestPlayer: AndroidGuestPlayerSelection? = null,
    onSkipOnboarding: () -> Unit = {},
    onPickPlayer: (AndroidClosedPlayer) -> Unit = {},
    statisticsOwner: AndroidPlayerStatisticsStore? = null,
    onVisibleActivityFeature: (AndroidActivityFeature) -> Unit = {},
) {
    val context = LocalContext.current
    // Kept across recompositions and rebuilt only if the context changes; the disk cache is built
    // from the application context rather than the activity context.
    val playerProgressStore = remember(context) {
        val appContext = context.applicationContext
        AndroidPlayerProgressStore(cache = AndroidPlayerProgressDiskCache(appContext))
    }
    // Rebuilt only when the user id or token changes; it stays null when signed out or when the
    // token is blank, so every screen given it must accept null.
    val liveSocialOwner = remember(session?.userId, session?.token) {
        session
            ?.takeIf { it.token.isNotBlank() }
            ?.let { live -> AndroidPersonalSocialOwner.live(live) }
    }
    // Keyed on the owner itself, so each owner is disposed once a new one replaces it or the shell
    // leaves composition.
    DisposableEffect(liveSocialOwner) { onDispose { liveSocialOwner?.cancelPending() } }
    var currentTab by rememberSaveable {
        // The deep link's tab is the starting tab; saveable state keeps the chosen tab across
        // configuration changes.
        mutableStateOf(androidDeepLinkTarget(deepLink)?.tab ?: AndroidAppTab.Home)
    }
    // Records whether a session existed at the last run of the effect below, so a signed-out to
    // signed-in change can be told apart from a token refresh.
    var hadSession by rememberSaveable { mutableStateOf(session != null) }
    var openEventId by rememberSaveable { mutableStateOf<String?>(null) }
    var openLiveId by rememberSaveable { mutableStateOf<String?>(null) }
    var findingHomePlayer by rememberSaveable { mutableStateOf(false) }
    // Enabled only while player search is open, so Back closes the search instead of leaving the
    // screen.
    BackHandler(findingHomePlayer) { findingHomePlayer = false }
    var gamesDetailOpen by rememberSaveable { mutableStateOf(false) }
    var gamesSheetOpen by rememberSaveable { mutableStateOf(false) }
    var statisticsOpen by rememberSaveable { mutableStateOf(false) }
    var ratingFocusId by rememberSaveable { mutableStateOf<String?>(null) }
    var historyClubId by rememberSaveable {
        // Seeded from the deep link so the very first frame already holds back onboarding and
        // shows the import screen, before the deep-link effect runs.
        mutableStateOf(androidDeepLinkTarget(deepLink)?.historyClubId)
    }
    var historyJobId by rememberSaveable {
        mutableStateOf(androidDeepLinkTarget(deepLink)?.historyJobId)
    }
    // True once the import screen asks for sign-in: the Profile tab then shows signed out and the
    // tab bar comes back, while the history ids stay set.
    var importSignIn by rememberSaveable { mutableStateOf(false) }
    var gamesCity by rememberSaveable { mutableStateOf<String?>(null) }
    var publicPlayerLinkId by rememberSaveable { mutableStateOf<String?>(null) }
    var closedTableLinkId by rememberSaveable { mutableStateOf<String?>(null) }
    var privateTableSignInPrompt by rememberSaveable { mutableStateOf(false) }
    // Kept through sign-out, so signing back in as the same user keeps a pending private-table
    // link.
    var lastSignedInAccountId by rememberSaveable { mutableStateOf(session?.userId) }

    // Also re-runs on token changes. Example: signed out, then session arrives with historyClubId
    // set: hadSession is false, so the tab becomes Profile. A later token refresh finds hadSession
    // true and leaves the tab alone.
    LaunchedEffect(session?.userId, session?.token) {
        if (session != null) findingHomePlayer = false
        // A fresh sign-in lands on Home, or on Profile while a history import is pending.
        if (session != null && !hadSession) {
            currentTab = if (historyClubId == null) AndroidAppTab.Home else AndroidAppTab.Profile
        }
        // Clearing this after sign-in lets the import screen take over again, because its
        // condition needs importSignIn false.
        if (session != null) importSignIn = false
        hadSession = session != null
    }
    // Switching to another account drops a private-table link opened for the previous one.
    LaunchedEffect(session?.userId) {
        val userId = session?.userId
        // Example: a table link opened as user A, then user B signs in: the link and prompt are
        // dropped. Signing out and then back in as A gives a null step in between, so the link
        // survives.
        if (userId != null && lastSignedInAccountId != null && userId != lastSignedInAccountId) {
            closedTableLinkId = null
            privateTableSignInPrompt = false
        }
        if (userId != null) {
            lastSignedInAccountId = userId
            // Once signed in with a table link still pending, the sign-in prompt gives way to the
            // table overlay.
            if (closedTableLinkId != null) privateTableSignInPrompt = false
        }
    }
    LaunchedEffect(currentTab, session?.userId) {
        // Games is skipped because the Games screen reports its own feature through the same
        // callback.
        if (currentTab != AndroidAppTab.Games) {
            onVisibleActivityFeature(currentTab.activityFeature())
        }
    }
    LaunchedEffect(deepLink) {
        // A null target returns before onDeepLinkConsumed, so the caller clearing the link (which
        // re-runs this effect) causes no second pass.
        val target = androidDeepLinkTarget(deepLink) ?: return@LaunchedEffect
        currentTab = target.tab
        // Every field is overwritten, so ids left by an earlier link become null when the new link
        // lacks them.
        openEventId = target.eventId
        openLiveId = target.liveId
        publicPlayerLinkId = target.playerId
        closedTableLinkId = target.closedTableId
        // The prompt is needed only while signed out; a signed-in user goes straight to the table
        // overlay.
        privateTableSignInPrompt = target.closedTableId != null && session == null
        // An import needs both ids; a link with only one of them clears both.
        if (target.historyClubId != null && target.historyJobId != null) {
            historyClubId = target.historyClubId
            historyJobId = target.historyJobId
            importSignIn = false
        } else {
            historyClubId = null
            historyJobId = null
            importSignIn = false
        }
        // Example: a city of "  Kazan " is saved and passed to Games as "Kazan"; a missing or
        // blank city leaves gamesCity untouched.
        val city = target.city?.trim() ?: ""
        if (city.isNotBlank()) {
            saveSavedCity(context, city)
            gamesCity = city
        }
        // Called last, after all state is written, so the caller can clear the link.
        onDeepLinkConsumed()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().testTag("app_shell")) {
        val layout = androidWindowLayout(maxWidth)
        // Shown only while signed out. Signing in also resets the flag in the session effect, so
        // the search does not reappear after a later sign-out.
        if (findingHomePlayer && session == null) {
            AndroidStandalonePane(layout) {
                AndroidOnboardingSearch(
                    signingIn,
                    signInError,
                    { findingHomePlayer = false },
                    { player ->
                        onPickPlayer(player)
                        findingHomePlayer = false
                    },
                )
            }
            return@BoxWithConstraints
        }
        // Onboarding waits while a deep link asks for a history import, player or table.
        if (needsOnboarding && historyClubId == null && publicPlayerLinkId == null && closedTableLinkId == null) {
            AndroidStandalonePane(layout) {
                AndroidOnboarding(signingIn, signInError, onSkipOnboarding, onPickPlayer)
            }
            return@BoxWithConstraints
        }
        // Profile setup comes before the tabs; a session that still needs it never reaches the
        // scaffold.
        if (session != null && session.needsProfileSetup) {
            AndroidStandalonePane(layout) {
                AndroidProfileSetup(session, onSession)
            }
            return@BoxWithConstraints
        }
        // Example: on a compact width with the Games tab and its sheet open, the bar hides. With a
        // history import pending and importSignIn false, it hides too, because the import screen
        // fills the frame.
        val showTabBar =
            !layout.usesNavigationRail &&
                !statisticsOpen &&
                (currentTab != AndroidAppTab.Games || !gamesDetailOpen && !gamesSheetOpen) &&
                (historyClubId == null || importSignIn)

        // Descendants read this value to know whether the bottom bar is drawn.
        CompositionLocalProvider(LocalAndroidTabBarVisible provides showTabBar) {
            Box(modifier = Modifier.fillMaxSize()) {
                Scaffold(
                    // Deep-link overlays cover the shell, so hide it from accessibility meanwhile.
                    modifier =
                        Modifier.fillMaxSize().semantics {
                            // These conditions match the overlays drawn after the Scaffold: a
                            // player link always, and a table link when signed in or while the
                            // prompt shows.
                            if (publicPlayerLinkId != null ||
                                closedTableLinkId != null && (session != null || privateTableSignInPrompt)
                            ) {
                                invisibleToUser()
                            }
                        },
                    bottomBar = {
                        if (showTabBar) {
                            AndroidAppTabBar(currentTab, { currentTab = it })
                        }
                    },
                    containerColor = Color.Transparent,
                ) { insets ->
                    AndroidAdaptiveAppFrame(
                        layout,
                        currentTab,
                        { currentTab = it },
                        if (layout.usesNavigationRail) {
                            // With a navigation rail there is no bottom bar, so all scaffold
                            // insets are applied and consumed.
                            Modifier.padding(insets).consumeWindowInsets(insets)
                        } else {
                            // The scaffold's bottom padding is not applied; only the
                            // navigation-bar inset is added at the bottom. Left and right are
                            // resolved with Ltr, and only the top inset is consumed, so
                            // descendants still see the other insets.
                            Modifier
                                .navigationBarsPadding()
                                .padding(
                                    start = insets.calculateLeftPadding(LayoutDirection.Ltr),
                                    top = insets.calculateTopPadding(),
                                    end = insets.calculateRightPadding(LayoutDirection.Ltr),
                                )
                                .consumeWindowInsets(PaddingValues(top = insets.calculateTopPadding()))
                        },
                    ) {
                        // The import screen replaces every tab until it finishes or asks for
                        // sign-in; the `?: ""` fallbacks only satisfy the types, because delegated
                        // state cannot be smart-cast.
                        if (historyClubId != null && historyJobId != null && !importSignIn) {
                            AndroidHistoryImportScreen(
                                session,
                                historyClubId ?: "",
                                historyJobId ?: "",
                                {
                                    // Finishing the import clears both ids, so the tabs return,
                                    // opened on Profile.
                                    historyClubId = null
                                    historyJobId = null
                                    currentTab = AndroidAppTab.Profile
                                },
                                {
                                    // The ids are kept here, so the import resumes once the
                                    // session effect resets importSignIn after sign-in.
                                    importSignIn = true
                                    currentTab = AndroidAppTab.Profile
                                },
                            )
                        } else {
                            // The key string combines tab and user, e.g. "Home:" when signed out
                            // or "Profile:u1", so the statistics route is keyed anew whenever
                            // either changes; its open flag hides the tab bar.
                            AndroidPlayerStatisticsRouteHost(
                                progressPlayerId(session, guestPlayer),
                                session?.achievementProgress ?: emptyList(),
                                statisticsOwner,
                                "${currentTab.name}:${session?.userId ?: ""}",
                                session != null,
                                session?.playerId,
                                { statisticsOpen = it },
                            ) { openStatistics ->
                                when (currentTab) {
                                    AndroidAppTab.Home ->
                                        AndroidHomeScreen(
                                            session,
                                            guestPlayer,
                                            { currentTab = AndroidAppTab.Games },
                                            onOpenJudgeMode,
                                            { currentTab = AndroidAppTab.Profile },
                                            { currentTab = AndroidAppTab.Rating },
                                            onOpenEvent = {
                                                openEventId = it
                                                currentTab = AndroidAppTab.Games
                                            },
                                            progressOwner = playerProgressStore,
                                            coreVerified = coreVerified,
                                            onRefreshEnrichment = onRefreshEnrichment,
                                            onOpenStatistics = { openStatistics(it) },
                                            onFindProfile = { findingHomePlayer = true },
                                            onOpenStatisticsSection = { id, section ->
                                                openStatistics.section(id, section)
                                            },
                                            onOpenLive = { id ->
                                                if (id.isNotBlank()) {
                                                    // Blank live ids are ignored, so the tab stays on
                                                    // Home.
                                                    openLiveId = id
                                                    currentTab = AndroidAppTab.Games
                                                }
                                            },
                                            onOpenClub = {
                                                ratingFocusId = it
                                                currentTab = AndroidAppTab.Rating
                                            },
                                        )

                                    // The focus id set from Home is cleared by the Rating screen
                                    // once used, so reopening Rating does not jump again.
                                    AndroidAppTab.Rating ->
                                        AndroidRatingScreen(
                                            session,
                                            guestPlayer = guestPlayer,
                                            onOpenStatistics = { openStatistics(it) },
                                            onVisibleActivityFeature = onVisibleActivityFeature,
                                            initialClubId = ratingFocusId,
                                            onInitialClubConsumed = { ratingFocusId = null },
                                        )

                                    // The event, live and city values are one-shot: the Games
                                    // screen clears them through onLinkOpened, so coming
                                    // back to the tab does not reopen them.
                                    AndroidAppTab.Games ->
                                        AndroidGamesScreen(
                                            session,
                                            openEventId = openEventId,
                                            openLiveId = openLiveId,
                                            initialCity = gamesCity,
                                            onLinkOpened = {
                                                openEventId = null
                                                openLiveId = null
                                                gamesCity = null
                                            },
                                            onVisibleActivityFeature = onVisibleActivityFeature,
                                            onDetailsVisibilityChange = { gamesDetailOpen = it },
                                            onCalendarVisibilityChange = { gamesSheetOpen = it },
                                            personalSocialOwner = liveSocialOwner,
                                        )

                                    AndroidAppTab.Training ->
                                        AndroidTrainingScreen()

                                    // A history import asking for sign-in shows Profile signed out.
                                    AndroidAppTab.Profile ->
                                        AndroidProfileScreen(
                                            if (importSignIn) null else session,
                                            signInError,
                                            signingIn,
                                            onSignIn,
                                            onSignInVk,
                                            onSignInDeveloper,
                                            onSignUp,
                                            onSignOut,
                                            onSession,
                                            onOpenJudgeMode,
                                            onOpenClubOs,
                                            progressOwner = playerProgressStore,
                                            guestPlayer = if (importSignIn) null else guestPlayer,
                                            onOpenStatistics = { openStatistics(it) },
                                            coreVerified = coreVerified,
                                            personalSocialOwner = if (importSignIn) null else liveSocialOwner,
                                            loadsGameInsights = true,
                                        )
                                }
                            }
                        }
                    }
                }
                // Overlays are drawn after the Scaffold in the same Box, so they cover it. A
                // player link takes priority over a table link.
                if (publicPlayerLinkId != null) {
                    AndroidPublicPlayerDeepLinkScreen(
                        publicPlayerLinkId ?: "",
                        session,
                        liveSocialOwner,
                        { publicPlayerLinkId = null },
                    )
                } else if (closedTableLinkId != null && session != null) {
                    // Registered only while the table overlay is composed, so Back closes the
                    // table rather than the shell.
                    BackHandler {
                        closedTableLinkId = null
                        privateTableSignInPrompt = false
                    }
                    val tableId = closedTableLinkId ?: ""
                    // The tables screen needs the live owner, which exists only when the session
                    // has a non-blank token.
                    if (liveSocialOwner != null) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = VelviLinBackground,
                        ) {
                            AndroidPersonalTablesScreen(
                                session,
                                liveSocialOwner.tables,
                                initialTableId = tableId,
                                onBack = {
                                    closedTableLinkId = null
                                    privateTableSignInPrompt = false
                                },
                            )
                        }
                    }
                } else if (closedTableLinkId != null && privateTableSignInPrompt) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = VelviLinBackground,
                    ) {
                        // "Sign in" hides the prompt and opens Profile but keeps the table id, so
                        // after sign-in the session effects and the branch above open the table.
                        // The second action drops the link.
                        AndroidPrivateTableLinkSignInScreen(
                            {
                                privateTableSignInPrompt = false
                                currentTab = AndroidAppTab.Profile
                            },
                            {
                                closedTableLinkId = null
                                privateTableSignInPrompt = false
                            },
                        )
                    }
                }
            }
        }
    }
}
