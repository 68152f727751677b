/*
 * Update urgency carried by a release payload: none, soft or force.
 */
package app.velvilin.android.release

enum class AndroidUpdateMode {
    None,
    Soft,
    Force,
}
