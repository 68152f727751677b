/*
 * Links each primary tab to an activity feature. The when expression has no else branch, so a new
 * tab won't compile until it is mapped here.
 */
@file:JvmName("AndroidAppTabKt")

package app.velvilin.android.ui

import app.velvilin.android.activity.AndroidActivityFeature

/** Maps each primary navigation tab to its activity feature. */
fun AndroidAppTab.activityFeature(): AndroidActivityFeature = when (this) {
    AndroidAppTab.Home -> AndroidActivityFeature.FOREGROUND
    AndroidAppTab.Rating -> AndroidActivityFeature.STATISTICS
    AndroidAppTab.Games -> AndroidActivityFeature.GAMES
    AndroidAppTab.Training -> AndroidActivityFeature.TRAINING
    AndroidAppTab.Profile -> AndroidActivityFeature.PROFILE
}
