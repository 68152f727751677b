/*
 * Names the experience layers that can be shown on screen.
 */
package app.velvilin.android.release

enum class AndroidExperienceLayer {
    Release,
    Permission,
    Rating,
    Banner,
}
