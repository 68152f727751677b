/*
 * Pure checks for whether current credentials equal non-blank rejected ones, so two nulls never
 * match, and whether a stored external owner fits the current one.
 */
package app.velvilin.client.session

object AccountSessionPolicy {
    fun matchesCredentials(current: String?, rejected: String?): Boolean =
        !rejected.isNullOrBlank() && current == rejected

    /** A missing current owner matches a stored `anonymous` owner. */
    fun canResumeExternal(storedOwner: String?, currentOwner: String?): Boolean =
        if (storedOwner == null) currentOwner == null else storedOwner == (currentOwner ?: "anonymous")
}
