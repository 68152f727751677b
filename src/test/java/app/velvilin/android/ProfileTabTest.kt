/*
 * Exercises the signed-in profile tab on MainActivity against the stub backend: avatar upload and
 * deletion through the photo picker, personal data, home club, achievements, game insights,
 * notification settings and outward links. openProfile waits for the runtime's enriched session
 * before opening the tab, so that later picker results are not lost to a rebuild. Robolectric
 * shadows stand in for the system: the content resolver serves the picked image, the activity
 * shadow records started activities and permission requests, and results are fed back to the
 * activity by hand. Each test then checks the stub backend's account or player record directly.
 */
package app.velvilin.android

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.game.AndroidJudgeSetupActivity
import app.velvilin.stubs.StubHostRule
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val host = StubHostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024")).around(compose)

    /**
     * Getters that search again on each use, so polling lambdas see the latest account and player
     * records.
     */
    private val anna get() = host.backend.store.accounts.values.first { it.email == "anna@club.example" }
    private val annaPlayer get() = host.backend.store.player(anna.playerId)!!

    private fun openProfile() {
        // The start's refresh hands the screens an enriched session, which rebuilds the avatar controls; a picker result landing then is dropped.
        val runtime = MainActivity::class.java.getDeclaredField("runtime").apply { isAccessible = true }
        compose.waitUntil(30_000) { (runtime.get(compose.activity) as AndroidAppRuntime).session.value?.enrichmentLoaded == true }
        compose.waitForTag("tab_profile")
        compose.onNodeWithTag("tab_profile").performClick()
        compose.waitForTag("profile_hero")
    }

    /**
     * Returns once no node carries the tag; the unmerged tree counts tagged children inside merged
     * nodes too.
     */
    private fun waitGone(tag: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun g1AvatarIsUploadedFromThePickerAndDeleted() {
        openProfile()
        // Any content URI works here, since the resolver shadow below serves bytes for exactly
        // this URI.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Serves 64 bytes, 0 through 63, as the picked image's content.
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        compose.tap("profile.avatar.choose")
        val activity = shadowOf(compose.activity)
        // Takes the for-result request that the choose tap started; it must be a system
        // photo-picker intent.
        val request = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // Hands the picker's answer back to the activity, as the system would after a pick.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The upload is complete once the server account holds a URL under the avatar-assets path;
        // account and player must then agree.
        compose.waitUntil(30_000) { anna.avatarUrl?.startsWith("/assets/profile-avatars/") == true }
        assertEquals(anna.avatarUrl, annaPlayer.avatarUrl)

        compose.tap("profile.avatar.delete")
        compose.onNodeWithTag("profile.avatar.delete.confirm").performClick()
        compose.waitUntil(30_000) { anna.avatarUrl == null }
        // With no avatar left, the delete control must disappear from the screen.
        waitGone("profile.avatar.delete")
    }

    @Test
    fun g2PersonalDataIsSaved() {
        openProfile()
        compose.tap("profile_edit_open")
        compose.onNodeWithTag("profile_nickname").performTextReplacement("Аннушка")
        compose.onNodeWithTag("profile_city").performTextReplacement("Казань")
        compose.tap("profile.edit.save")
        compose.waitForTag("profile.hero.nickname")
        compose.onNodeWithTag("profile.hero.nickname").assertTextEquals("Аннушка")
        assertEquals("Аннушка" to "Казань", annaPlayer.nickname to annaPlayer.city)
    }

    @Test
    fun g2ASaveTheServerRejectsSignsOut() {
        openProfile()
        // Clearing every server session makes the next authenticated save fail; the app must then
        // fall back to the sign-in entry and leave the nickname unchanged.
        host.backend.store.sessions.clear()
        compose.tap("profile_edit_open")
        compose.onNodeWithTag("profile_nickname").performTextReplacement("Аннушка")
        compose.tap("profile.edit.save")
        compose.waitForTag("profile_auth_open")
        assertEquals("Анна", annaPlayer.nickname)
    }

    @Test
    fun g3HomeClubIsChosenFromTheDirectory() {
        openProfile()
        val neva = host.backend.store.clubs.values.first { it.name == "Нева Мафия" }
        compose.tap("profile_home_club")
        compose.tap("profile_home_club_${neva.id}")
        compose.waitUntil(30_000) { annaPlayer.clubId == neva.id }
        // The chosen club's name shows on the profile in capitals.
        compose.waitForText("НЕВА МАФИЯ")
    }

    @Test
    fun g4TrophiesShowTheAchievementProgress() {
        openProfile()
        compose.waitForTag("profile_achievement_catalog")
        compose.waitForTag("profile_achievement_first-game")
        compose.waitForText("из 5 открыто")
    }

    @Test
    fun g5GameInsightsShowWhatTheBackendFoundInAnnasGames() {
        openProfile()
        compose.waitForTag("profile_game_insight_best-role")
        compose.waitForTag("profile_game_insight_frequent-partner")
        compose.waitForText("Сильнейшая роль")
    }

    @Test
    fun g6NotificationsAreEnabledAndACategoryIsSaved() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Notifications start disabled, so the profile offers the enable action that asks for the
        // permission.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        openProfile()
        compose.tap("profile_push_enable")
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Exactly one permission, POST_NOTIFICATIONS, must be requested.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is recorded in the shadow and then delivered to the activity by hand, in place
        // of the system dialog.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForText("Уведомления включены")

        compose.tap("push.preferences.marketing")
        compose.tap("push.preferences.save")
        compose.waitForTag("push.preferences.saved")
        // The saved category appears in the server account's preferences map as true.
        assertEquals(true, anna.prefs["marketing"])
    }

    @Test
    fun g7HelpPrivacyAndJudgeCardOpenTheirTargets() {
        openProfile()
        // One shadow serves every check below: each nextStartedActivity call takes the next
        // started intent in order, so the taps must stay in this order.
        val started = shadowOf(compose.activity)
        compose.tap("profile_help_link")
        assertEquals(Intent.ACTION_VIEW to "https://games.example/help/", started.nextStartedActivity.let { it.action to it.dataString })
        compose.tap("profile_privacy")
        assertEquals("https://games.example/help/privacy/", started.nextStartedActivity.dataString)
        compose.tap("open_judge_mode")
        assertEquals(AndroidJudgeSetupActivity::class.java.name, started.nextStartedActivity.component?.className)
    }
}
