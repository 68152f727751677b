/*
 * Which request kind last failed: refresh, page, or none.
 */
package app.velvilin.client.resources

enum class ResourceIssue { NONE, REFRESH, PAGE }
