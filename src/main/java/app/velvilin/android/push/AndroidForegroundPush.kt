/*
 * Holds one observable in-app banner; show posts the assignment to the main looper, while dismiss
 * clears it on the calling thread.
 */
package app.velvilin.android.push

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

object AndroidForegroundPush {
    val banner = mutableStateOf<AndroidInAppBanner?>(null)
    fun show(value: AndroidInAppBanner) {
        Handler(Looper.getMainLooper()).post { banner.value = value }
    }

    fun dismiss() {
        banner.value = null
    }
}
