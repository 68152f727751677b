/*
 * Holds a user id and token; data-class equality compares both fields.
 */
package app.velvilin.android.activity

data class AndroidActivityIdentity(
    val userId: String,
    val token: String,
)
