package app.velvilin.client.profile

/** One profile write operation, tagged with the session generation that started it. */
internal class ProfileEditRequest internal constructor(
    internal val generation: Long,
    val operation: ProfileMutation
)
