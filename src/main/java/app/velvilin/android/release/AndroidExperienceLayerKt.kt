/*
 * Picks at most one experience layer to show, using a fixed priority.
 */
@file:JvmName("AndroidExperienceLayerKt")

package app.velvilin.android.release

fun androidVisibleExperience(
    resumed: Boolean,
    externalSurfaceActive: Boolean,
    hasRelease: Boolean,
    hasPermission: Boolean,
    hasRating: Boolean,
    hasBanner: Boolean,
): AndroidExperienceLayer? {
    // Nothing shows unless resumed with no external surface active, whatever is pending.
    if (!resumed || externalSurfaceActive) return null
    // The order sets priority: Release, then Permission, Rating, Banner.
    return when {
        hasRelease -> AndroidExperienceLayer.Release
        hasPermission -> AndroidExperienceLayer.Permission
        hasRating -> AndroidExperienceLayer.Rating
        hasBanner -> AndroidExperienceLayer.Banner
        else -> null
    }
}
