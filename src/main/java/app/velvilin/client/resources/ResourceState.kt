/*
 * Immutable snapshot; paging is true only while a page fetch is active.
 */
package app.velvilin.client.resources

class ResourceState<T>(
    val key: String?,
    val content: T?,
    val phase: ResourcePhase,
    val paging: Boolean = false,
    val issue: ResourceIssue = ResourceIssue.NONE,
)
