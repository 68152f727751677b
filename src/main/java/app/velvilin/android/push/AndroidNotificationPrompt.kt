/*
 * Permission-prompt content keyed by id; every other field may be null.
 */
package app.velvilin.android.push

data class AndroidNotificationPrompt(
    val id: String,
    val nickname: String?,
    val city: String?,
    val clubName: String?,
    val message: String?,
)
