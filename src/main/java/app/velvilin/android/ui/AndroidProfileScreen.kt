/*
 * Renders the profile tab and decides which single view fills it from a handful of locally
 * remembered flags. Full-screen subpages (personal tables, follow settings, the club event
 * composer and login methods) are checked first and return early, so they replace everything else.
 * Otherwise a column shows an optional back bar, then either the guest sign-in flow, the profile
 * editor, the main profile cards or the account page. A progress store and a personal social owner
 * are derived with remember, keyed on the identity of the current player, and the owner's pending
 * work is cancelled when it is replaced or leaves composition.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidGameInsights
import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidPlayerProgressStore
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.content
import app.velvilin.android.session.progressPlayerId

/**
 * All navigation inside the profile is local state, so the caller only sees the results through
 * callbacks such as onSession, onSignOut and onOpenClubOs. When two flags are set at once, the
 * order of the checks below decides which view wins.
 */
@Composable
internal fun AndroidProfileScreen(
    session: AndroidSession?,
    signInError: String?,
    signingIn: Boolean,
    onSignIn: (String, String) -> Unit,
    onSignInVk: () -> Unit = {},
    onSignInDeveloper: () -> Unit = {},
    onSignUp: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onSignOut: () -> Unit,
    onSession: (AndroidSession) -> Unit = {},
    onOpenJudgeMode: () -> Unit,
    onOpenClubOs: (String) -> Unit = {},
    boards: AndroidStatsLeaderboards? = null,
    gameInsights: AndroidGameInsights? = null,
    loadsGameInsights: Boolean = false,
    homeClubs: List<AndroidHomeClubOption>? = null,
    progressOwner: AndroidPlayerProgressStore? = null,
    guestPlayer: AndroidGuestPlayerSelection? = null,
    onOpenStatistics: (String) -> Unit = {},
    coreVerified: Boolean = true,
    personalSocialOwner: AndroidPersonalSocialOwner? = null,
) {
    // Held with plain remember, unlike the flags below, so an open event composer is dropped when
    // the activity is recreated, while the rememberSaveable flags survive that.
    var clubRolePlayground by remember { mutableStateOf<AndroidClubRole?>(null) }
    var isEditingProfile by rememberSaveable { mutableStateOf(false) }
    var showLoginMethods by rememberSaveable { mutableStateOf(false) }
    var showAccount by rememberSaveable { mutableStateOf(false) }
    var recoveryAcknowledged by rememberSaveable(session?.userId) { mutableStateOf(false) }
    var recoveryNotice by rememberSaveable { mutableStateOf<String?>(null) }
    // An empty string means no subpage; only "tables" and "follows" are acted on below.
    var profileSubpage by rememberSaveable { mutableStateOf("") }
    // Keyed on the signed-in user and the guest player, so switching either one builds a fresh
    // store when no progressOwner is supplied, instead of reusing another player's progress.
    val progressStore =
        remember(
            progressOwner,
            session?.userId,
            guestPlayer?.playerId,
        ) {
            progressOwner ?: AndroidPlayerProgressStore()
        }
    // Uses the supplied owner if there is one, otherwise builds a live owner only for a session
    // with a non-blank token. With no session or a blank token this is null, which hides the
    // tables and follows rows. The token is part of the key, so a new token rebuilds the owner.
    val personalTablesOwnerState =
        remember(personalSocialOwner, session?.userId, session?.token) {
            personalSocialOwner ?: session?.takeIf {
                it.token.isNotBlank()
            }?.let(AndroidPersonalSocialOwner::live)
        }
    // When the key changes, the previous owner's cancelPending runs before the new effect starts,
    // and it runs again on leaving composition. An owner passed in by the caller is the caller's
    // to cancel: other screens (a table link overlay) may still be loading through it.
    DisposableEffect(personalTablesOwnerState) {
        onDispose { if (personalSocialOwner == null) personalTablesOwnerState?.cancelPending() }
    }
    val personalTables = personalTablesOwnerState?.tables
    val personalFollows = personalTablesOwnerState?.follows

    // The subpage only takes over when its data exists; otherwise the value stays set and the
    // normal profile renders, and the subpage reappears once the condition holds again.
    if (
        profileSubpage == "tables" &&
        session != null &&
        personalTables != null
    ) {
        // Returning here skips the main column completely, and the back callback clears the
        // subpage.
        AndroidPersonalTablesScreen(session, personalTables) { profileSubpage = "" }
        return
    }
    if (
        profileSubpage == "follows" &&
        session != null &&
        personalFollows != null
    ) {
        AndroidPlayerFollowSettingsScreen(session, personalFollows) { profileSubpage = "" }
        return
    }
    // Without a session the chosen role stays set, but nothing is shown and rendering continues
    // with the normal profile.
    clubRolePlayground?.let { role ->
        if (session != null) {
            AndroidEventComposerView(
            session = session,
            clubId = role.clubId,
            clubName = role.clubName,
            onClose = { clubRolePlayground = null },
        )
        return
    }
    }
    if (showLoginMethods && session != null) {
        // Updated sessions from linking a login method are passed straight up through onSession.
        AndroidAccountLoginLinksView(session, onSession) { showLoginMethods = false }
        return
    }

    val progressPlayerId =
        progressPlayerId(
            session,
            guestPlayer,
        )
    // Only show cached progress that belongs to the player currently displayed.
    val localProgress =
        progressStore.state.content?.takeIf {
            it.playerId.equals(progressPlayerId, ignoreCase = true)
        }

    Column(
        modifier = Modifier.fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back bar appears only in edit or account mode, and its button clears both flags, so
        // it always returns to the main profile.
        if (isEditingProfile || showAccount) {
            VelviLinInlineNavigation(
                title = if (isEditingProfile) "Личные данные" else "Аккаунт",
                leading = {
                    IconButton(
                        onClick = {
                            isEditingProfile = false
                            showAccount = false
                        },
                        modifier = Modifier.testTag("profile_auth_back"),
                        content = { Text("←") },
                    )
                },
            )
        }

        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = 24.dp + androidTabBarClearance(),
                )
                .testTag("profile_screen"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!isEditingProfile && !showAccount) {
                Text(
                    text = "Профиль",
                    modifier = Modifier.padding(top = 44.dp, bottom = 8.dp),
                    style = VelviLinReferenceType.navigationTitle,
                )
            }
            // Signed out, progress is shown only when a guest player is selected, and its final
            // argument is fixed to true rather than taking coreVerified.
            if (session == null) {
                guestPlayer?.let {
                    AndroidProfileProgress(null, it, onOpenStatistics, progressStore, true)
                }
                AndroidProfileGuest(
                    signInError, signingIn, onSignIn, onSignInVk, onSignInDeveloper, onSignUp,
                )
            } else {
                if (isEditingProfile) {
                    // A successful save hands the new session up and then leaves edit mode;
                    // cancelling only leaves edit mode.
                    AndroidProfileEdit(session, { onSession(it); isEditingProfile = false }, onSignOut, { isEditingProfile = false }, showBackButton = false)
                } else if (!showAccount) {
                    // The recovery card stays until it is acknowledged, and acknowledging it also
                    // clears any sign-out warning set on the account page.
                    if (session.requiresRecoveryCredentials && !recoveryAcknowledged) {
                        AndroidProfileRecoveryCard(session) { recoveryAcknowledged = true; recoveryNotice = null }
                    }
                    AndroidProfileHero(
                        session = session,
                        onEdit = { isEditingProfile = true },
                        progress = localProgress,
                    ) {
                        // A rejected avatar token signs the user out only if it is still the
                        // current session's token, so a rejection for an older token leaves the
                        // newer session alone.
                        AndroidProfileAvatarActions(
                            session,
                            onSession,
                        ) { rejectedToken ->
                            if (rejectedToken == session.token) onSignOut()
                        }
                    }
                    if (session.clubRoles.isNotEmpty()) {
                        AndroidClubRolesCard(session.clubRoles, onOpenClubOs) { clubRolePlayground = it }
                    }
                    AndroidProfileHomeClub(session, homeClubs, onSession)
                    // The progress catalog is preferred whenever there is any progress data; the
                    // plain achievements list is only the fallback.
                    if (session.achievementProgress.isNotEmpty()) {
                        AndroidProfileAchievementCatalog(session.achievementProgress)
                    } else {
                        AndroidProfileAchievements(session.achievements)
                    }
                    // Signed in, the caller's coreVerified is passed, unlike the guest call above.
                    AndroidProfileProgress(session, null, onOpenStatistics, progressStore, coreVerified)
                    AndroidProfileGameInsights(session, gameInsights, loadsGameInsights)
                    if (personalTables != null) {
                        AndroidProfileActionRow(
                            title = "Мои записи и приглашения",
                            subtitle =
                                "Собираемые столы, " +
                                    "ответы участников и статус клуба",
                            icon = Icons.Filled.DateRange,
                            testTag = "profile.my_records.closed_tables",
                        ) { profileSubpage = "tables" }
                    }
                    if (personalFollows != null) {
                        AndroidProfileActionRow(
                            title = "Подписки",
                            subtitle =
                                "Интересы игроков и оповещения для ваших подписчиков",
                            icon = Icons.Filled.Notifications,
                            testTag = "profile.my_records.follow_settings",
                        ) { profileSubpage = "follows" }
                    }
                    AndroidProfilePushCard(session)
                    AndroidNotificationPreferencesCard(session)
                    AndroidProfileActionRow(
                        "Способы входа",
                        "Почта и VK в одном профиле",
                        Icons.Filled.Lock,
                        "profile_login_methods_open",
                    ) { showLoginMethods = true }
                    AndroidProfileActionRow(
                        "Аккаунт",
                        "Выход и удаление профиля",
                        Icons.Filled.Settings,
                        "profile_account",
                    ) { showAccount = true }
                } else {
                    // Changing the password counts as acknowledging the recovery requirement and
                    // clears the warning, which allows the sign-out below to go through.
                    AndroidProfileAccountPage(
                        session = session,
                        recoverySaved = recoveryAcknowledged,
                        signOutBlock = recoveryNotice,
                        onBack = { showAccount = false },
                        onRecoverySaved = {
                            recoveryAcknowledged = true
                            recoveryNotice = null
                        },
                        onDeleted = { showAccount = false; onSignOut() },
                        showBackButton = false,
                    ) {
                        // While recovery credentials are still required and not acknowledged,
                        // sign-out is blocked and a notice is shown instead. Once the card is
                        // acknowledged or the password is changed, the same tap calls onSignOut.
                        if (session.requiresRecoveryCredentials && !recoveryAcknowledged) {
                            recoveryNotice = "Сначала сохрани пароль, чтобы не потерять вход."
                        } else { showAccount = false; onSignOut() }
                    }
                }
            }
            // Help and the judge card appear only on the main profile or the guest view, never in
            // edit or account mode, and the judge card is told whether anyone is signed in.
            if (!isEditingProfile && !showAccount) {
                AndroidProfileHelp()
                AndroidProfileJudgeCard(onOpenJudgeMode, guest = session == null)
            }
        }
    }
}
