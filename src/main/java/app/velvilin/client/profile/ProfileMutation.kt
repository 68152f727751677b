/*
 * Kinds of profile write that a ProfileEditSession runs one at a time.
 */
package app.velvilin.client.profile

internal enum class ProfileMutation {
    PROFILE,
    HOME_CLUB,
    AVATAR_UPLOAD,
    AVATAR_DELETE
}
