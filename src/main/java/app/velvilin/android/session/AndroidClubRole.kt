/*
 * Derives a club member's event and judge permissions; each one requires status "active", and a
 * non-null server flag overrides the role-based default.
 */
package app.velvilin.android.session

data class AndroidClubRole(
    val clubId: String,
    val clubName: String,
    val role: String,
    val status: String,
    val canCreateEvents: Boolean? = null,
    val canManageOwnEvents: Boolean? = null,
    val canManageAllEvents: Boolean? = null,
) {
    /**
     * A false canCreateEvents denies even an owner, while null falls back to the role list, so an
     * active "judge" with a null flag can create events.
     */
    val grantsEventCreation: Boolean
        get() = status == "active" &&
            (canCreateEvents ?: (role == "owner" || role == "club_admin" || role == "organizer" || role == "judge"))

    val grantsOwnEventManagement: Boolean
        get() = status == "active" &&
            (canManageOwnEvents ?: (role == "owner" || role == "club_admin" || role == "organizer" || role == "judge"))

    /**
     * Unlike the two grants above, the default here leaves out "judge".
     */
    val grantsAllEventManagement: Boolean
        get() = status == "active" &&
            (canManageAllEvents ?: (role == "owner" || role == "club_admin" || role == "organizer"))

    val grantsJudgeMode: Boolean
        get() = status == "active" && (role == "owner" || role == "club_admin" || role == "judge")
}
