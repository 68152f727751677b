/*
 * Sets up app-wide services at launch: notification channels first, then a Firebase app built from
 * four fixed options, unless one already exists or an option is blank.
 */
package app.velvilin.android

import android.app.Application
import app.velvilin.android.push.AndroidNotificationChannels
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class VelviLinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs before both early returns, so the channels exist even when Firebase setup is
        // skipped.
        AndroidNotificationChannels.create(this)
        // If a Firebase app is already registered, initializing another default app is skipped.
        if (FirebaseApp.getApps(this).isNotEmpty()) return
        val config = listOf(
            "YOUR_FIREBASE_APP_ID",
            "YOUR_FIREBASE_API_KEY",
            "YOUR_FIREBASE_PROJECT_ID",
            "YOUR_FIREBASE_SENDER_ID",
        )
        // Skip Firebase setup when any option is missing.
        if (config.any(String::isBlank)) return
        // This is reached only when no app exists and none of the four strings is blank.
        FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setGcmSenderId("YOUR_FIREBASE_SENDER_ID")
                .build(),
        )
    }
}
