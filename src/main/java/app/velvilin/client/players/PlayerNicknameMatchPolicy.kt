/*
 * Ranks how well a player nickname matches a search query. A lower number is a better match, and
 * -1 means no match. The query is compared once as typed and once retyped in the other keyboard
 * layout, and the better rank wins. Exact, prefix and substring matches rank 0 to 2. Otherwise a
 * close edit-distance match on the whole name or on one of its words ranks 3 plus the distance.
 */
package app.velvilin.client.players

import java.util.Locale
import kotlin.math.abs

internal object PlayerNicknameMatchPolicy {
    fun rank(query: String, candidate: String): Int {
        val normalizedQuery = normalize(query)
        val normalizedCandidate = normalize(candidate)
        // If normalization leaves nothing, as with a query of only punctuation, there is never a
        // match.
        if (normalizedQuery.isEmpty() || normalizedCandidate.isEmpty()) return -1

        val direct = rankNormalized(normalizedQuery, normalizedCandidate)
        // If the swap changes no character, as with a digits-only query, the switched rank is
        // skipped as -1.
        val translated = normalize(keyboardVariant(query))
        // A match found only through the switched keyboard layout ranks one step lower.
        val switched = if (translated == normalizedQuery) {
            -1
        } else {
            rankNormalized(translated, normalizedCandidate)
        }.let { if (it < 0) it else it + 1 }

        return listOf(direct, switched)
            .filter { it >= 0 }
            .minOrNull() ?: -1
    }

    fun keyboardVariant(value: String): String {
        val lower = value.lowercase(Locale.ROOT)
        val latin = "qwertyuiop[]asdfghjkl;'zxcvbnm,."
        val russian = "йцукенгшщзхъфывапролджэячсмитьбю"
        // Any Cyrillic letter marks the text as Russian layout. Characters pair up by index across
        // the two rows, and characters missing from the source row, such as digits, pass through
        // unchanged.
        val sourceLayout = if (lower.any { it in 'а'..'я' || it == 'ё' }) russian else latin
        val targetLayout = if (sourceLayout == russian) latin else russian
        return lower.map { character ->
            val index = sourceLayout.indexOf(character)
            if (index >= 0) targetLayout[index] else character
        }.joinToString("")
    }

    private fun rankNormalized(query: String, name: String): Int {
        if (query == name) return 0
        if (name.startsWith(query)) return 1
        if (name.contains(query)) return 2
        if (query.length !in 3..64) return -1

        // Example: query "ivan" against "ivam petrov" fails the substring checks. Only the word
        // "ivam" passes the length filter, and its distance of 1 is within the allowance of 1, so
        // the rank is 4.
        val allowedDistance = if (query.length < 6) 1 else 2
        val bestDistance = (listOf(name) + name.split(' '))
            .distinct()
            .filter { it.length <= 64 && abs(it.length - query.length) <= allowedDistance }
            .minOfOrNull { editDistance(query, it) }
            ?: return -1
        return if (bestDistance <= allowedDistance) 3 + bestDistance else -1
    }

    /** Edit distance counting adjacent transpositions as a single edit. */
    private fun editDistance(a: String, b: String): Int {
        // Three rolling rows are kept, and beforePrevious supplies the cell two rows back for a
        // swap. So "ab" to "ba" costs 1, not 2.
        var beforePrevious = IntArray(b.length + 1)
        var previous = IntArray(b.length + 1) { it }
        for (row in 1..a.length) {
            val current = IntArray(b.length + 1)
            current[0] = row
            for (column in 1..b.length) {
                val substitution = previous[column - 1] + if (a[row - 1] == b[column - 1]) 0 else 1
                val insertion = current[column - 1] + 1
                val deletion = previous[column] + 1
                current[column] = minOf(substitution, insertion, deletion)
                if (row > 1 && column > 1 && a[row - 1] == b[column - 2] &&
                    a[row - 2] == b[column - 1]
                ) {
                    current[column] = minOf(current[column], beforePrevious[column - 2] + 1)
                }
            }
            beforePrevious = previous
            previous = current
        }
        return previous[b.length]
    }

    /**
     * "  Ivan,  Petrov " becomes "ivan petrov": punctuation is dropped and whitespace runs
     * collapse to one space.
     */
    private fun normalize(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .filter { it.isLetterOrDigit() || it.isWhitespace() }
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
        .joinToString(" ")
}
