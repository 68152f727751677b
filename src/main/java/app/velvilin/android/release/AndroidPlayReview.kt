/*
 * Runs the Play in-app review flow and calls onComplete when it ends or fails.
 */
package app.velvilin.android.release

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory

class AndroidPlayReview(private val activity: Activity) {
    fun launch(onComplete: () -> Unit) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (!request.isSuccessful) {
                onComplete()
                return@addOnCompleteListener
            }
            // onComplete runs when the launch task completes, whether or not it succeeded.
            manager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                onComplete()
            }
        }
    }
}
