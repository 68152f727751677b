/*
 * Hosts the Compose UI and connects the app runtime to the experience coordinator. onCreate builds
 * the coordinator first so the runtime can pass sessions to its push handler. It then routes the
 * launch intent's data and notification extras to both objects before showing AndroidMainRoot. New
 * intents take the same route, and lifecycle callbacks refresh the session, resume judge sync, and
 * pass resume, pause and close on to both objects.
 */
package app.velvilin.android

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import app.velvilin.android.game.AndroidJudgeSyncRuntime
import app.velvilin.android.release.AndroidAppExperienceCoordinator
import app.velvilin.android.ui.AndroidMainRoot
import app.velvilin.android.ui.VelviLinTheme

class MainActivity : ComponentActivity() {
    private lateinit var experience: AndroidAppExperienceCoordinator
    private lateinit var runtime: AndroidAppRuntime
    /**
     * Registered as a property so it exists before the activity starts, as the result API
     * requires. The initialization check covers a result that arrives before onCreate has assigned
     * experience.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (::experience.isInitialized) {
                experience.completeNotificationPermission(granted)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val debugScenario = intent.getStringExtra("velvilin.debug.scenario")
        experience =
            AndroidAppExperienceCoordinator(
                activity = this,
                debugScenario = debugScenario,
            )
        // The runtime reports new sessions to the push handler, so experience must already be
        // assigned at this point.
        runtime = AndroidAppRuntime(activity = this, pushRegistration = experience.push::onSession)
        runtime.attachActivityReporting()
        runtime.handleIncoming(intent.data)
        experience.push.consumeNotificationIntent(intent)
        setContent {
            VelviLinTheme {
                // remember keyed on the activity keeps one callback across recompositions. The
                // callback hands the coordinator a lambda that launches the POST_NOTIFICATIONS
                // request through the launcher above.
                val onEnableNotifications =
                    remember(this) {
                        {
                            experience.enableNotifications {
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }
                    }
                AndroidMainRoot(
                    activity = this,
                    runtime = runtime,
                    experience = experience,
                    onEnableNotifications = onEnableNotifications,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent instead of the one that
        // launched the activity.
        setIntent(intent)
        runtime.handleIncoming(intent.data)
        experience.push.consumeNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (::runtime.isInitialized) {
            runtime.refreshSession()
        }
        AndroidJudgeSyncRuntime.resumeExistingOrCreate(applicationContext)
        if (::experience.isInitialized) {
            experience.onResume()
        }
    }

    override fun onPause() {
        if (::experience.isInitialized) {
            experience.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (::experience.isInitialized) {
            experience.close()
        }
        if (::runtime.isInitialized) {
            runtime.close()
        }
        super.onDestroy()
    }
}
