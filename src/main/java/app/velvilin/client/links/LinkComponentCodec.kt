/*
 * Percent-decodes a link component: escapes and literal runs collect as raw bytes, and the buffer
 * is decoded as strict UTF-8 only at the end, so a multi-byte character split across escapes joins
 * up.
 */
package app.velvilin.client.links

import java.nio.charset.CharacterCodingException

internal object LinkComponentCodec {
    @Throws(CharacterCodingException::class)
    fun decode(raw: String, form: Boolean = false): String {
        val out = mutableListOf<Byte>()
        var i = 0
        while (i < raw.length) {
            when (raw[i]) {
                '%' -> {
                    // A truncated escape like a trailing "%4" fails here; non-hex digits fail in
                    // the next two lines.
                    require(i + 2 < raw.length)
                    val hi = raw[i + 1].digitToIntOrNull(16) ?: error("Invalid escape")
                    val lo = raw[i + 2].digitToIntOrNull(16) ?: error("Invalid escape")
                    // For example, %C3 gives 12*16+3 = 195, stored as byte -61.
                    out += (hi * 16 + lo).toByte()
                    i += 3
                }
                '+' -> if (form) {
                    out += ' '.code.toByte()
                    i += 1
                } else {
                    val start = i
                    while (i < raw.length && raw[i] != '%' && !(form && raw[i] == '+')) i++
                    out += raw.substring(start, i).encodeToByteArray().toList()
                }
                else -> {
                    val start = i
                    while (i < raw.length && raw[i] != '%' && !(form && raw[i] == '+')) i++
                    out += raw.substring(start, i).encodeToByteArray().toList()
                }
            }
        }
        // A lone %C3 throws CharacterCodingException instead of becoming a replacement character.
        return out.toByteArray().decodeToString(throwOnInvalidSequence = true)
    }
}
