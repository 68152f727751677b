/*
 * Returns indices of incoming ids not seen before, so existing [a] and incoming [a,b,b] give [1].
 */
package app.velvilin.client.resources

object ResourcePagePolicy {
    fun appendedIndices(existingIds: List<String>, incomingIds: List<String>): List<Int> {
        val known = existingIds.toMutableSet()
        return incomingIds.indices.filter { index -> known.add(incomingIds[index]) }
    }
}
