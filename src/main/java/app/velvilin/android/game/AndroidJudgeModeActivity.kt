/*
 * Hosts the judge game screen. The activity builds one AndroidJudgeGameCoordinator from the launch
 * intent and any saved bundle, and passes it to the Compose scene. It then forwards save, resume
 * and destroy events to that coordinator, and the scene's back action finishes the activity.
 */
package app.velvilin.android.game

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.velvilin.android.ui.VelviLinTheme

class AndroidJudgeModeActivity : ComponentActivity() {
    /**
     * Assigned only in onCreate, so lifecycle callbacks check isInitialized before touching it.
     */
    private lateinit var coordinator: AndroidJudgeGameCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent dark-styled status and navigation bars let the scene draw behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        coordinator = AndroidJudgeGameCoordinator(
            context = this,
            intent = intent,
            savedInstanceState = savedInstanceState,
        )
        setContent {
            VelviLinTheme {
                AndroidJudgeScene(
                    coordinator = coordinator,
                    onBack = ::finish,
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The coordinator writes its state into this bundle, which comes back to onCreate as
        // savedInstanceState when the activity is recreated.
        coordinator.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (::coordinator.isInitialized) {
            coordinator.onResume()
        }
    }

    override fun onDestroy() {
        if (::coordinator.isInitialized) {
            // Releases the coordinator when the activity is destroyed.
            coordinator.close()
        }
        super.onDestroy()
    }

    // Intent extra keys for a weekly demo grant.
    companion object {
        const val EXTRA_WEEK_TOKEN = "weekDemoToken"
        const val EXTRA_WEEK_GRANT_ID = "weekDemoGrantId"
        const val EXTRA_WEEK_CLUB_NAME = "weekDemoClubName"
        const val EXTRA_WEEK_EXPIRES_AT = "weekDemoExpiresAt"
    }
}
