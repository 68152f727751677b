/*
 * Refresh loads a key from offset zero, and page fetches from a given offset.
 */
package app.velvilin.client.resources

enum class ResourceRequestKind { REFRESH, PAGE }
