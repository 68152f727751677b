/*
 * Decides whether a user is on an event's registration roster and applies join or leave changes to
 * a member list and its head count. The viewer's own registration id is checked first, then the
 * linked user id, then a case-insensitive nickname.
 */
package app.velvilin.client.events

object RegistrationRoster {
    /**
     * Returns true without scanning when the caller is the viewer holding a registration id, even
     * if members lacks that entry.
     */
    fun registered(
        members: List<RegistrationMember>,
        userId: String?,
        nickname: String,
        viewerUserId: String?,
        viewerRegistrationId: String?,
    ) = (!userId.isNullOrBlank() && userId == viewerUserId && !viewerRegistrationId.isNullOrBlank()) ||
        viewerIndex(members, userId, nickname, viewerUserId, viewerRegistrationId) >= 0

    fun viewerIndex(
        members: List<RegistrationMember>,
        userId: String?,
        nickname: String,
        viewerUserId: String?,
        viewerRegistrationId: String?,
    ): Int {
        if (!userId.isNullOrBlank()) {
            if (viewerUserId == userId && !viewerRegistrationId.isNullOrBlank()) {
                // A registration id that is not in the list falls through to the user id scan.
                members.indexOfFirst { it.id == viewerRegistrationId }.takeIf { it >= 0 }?.let { return it }
            }
            return members.indexOfFirst { it.appUserId == userId }
        }
        // Guests are matched by trimmed nickname, ignoring case; a blank nickname finds nothing.
        if (nickname.isBlank()) return -1
        return members.indexOfFirst { it.nickname.equals(nickname.trim(), ignoreCase = true) }
    }

    /**
     * A caller with no user id, or a ready state, may cancel any entry; otherwise only the
     * member's own user may.
     */
    fun canCancel(memberUserId: String?, userId: String?, cancellationState: String) =
        userId.isNullOrBlank() || cancellationState == "ready" || memberUserId == userId

    fun fullParticipation(userId: String?, cancellationState: String) =
        !userId.isNullOrBlank() && cancellationState == "ready"

    fun apply(
        members: List<RegistrationMember>,
        count: Int,
        member: RegistrationMember,
        joining: Boolean,
    ): RegistrationRosterResult {
        val duplicates = members.filter { sameMember(it, member) }
        val next = members.filterNot { sameMember(it, member) }.let { if (joining) it + member else it }
        val delta = when {
            joining && duplicates.isEmpty() -> 1
            !joining && duplicates.isNotEmpty() -> -duplicates.size
            else -> 0
        }
        // Example: count 5, two members, and leaving matches one: next has 1 member, delta is -1,
        // count becomes 4; the count never drops below the list size or zero.
        return RegistrationRosterResult(next, maxOf(next.size, maxOf(count + delta, 0)))
    }

    private fun sameMember(a: RegistrationMember, b: RegistrationMember): Boolean = when {
        a.id.isNotBlank() && a.id == b.id -> true
        // When both sides have user ids, those ids alone decide, so a differing nickname still
        // matches and an equal nickname does not.
        !a.appUserId.isNullOrBlank() && !b.appUserId.isNullOrBlank() -> a.appUserId == b.appUserId
        a.nickname.isNotBlank() -> a.nickname.equals(b.nickname, ignoreCase = true)
        else -> false
    }
}
