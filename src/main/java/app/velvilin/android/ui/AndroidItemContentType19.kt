/*
 * Turns a per-item content-type function into an index lookup: each call reads items[index] and
 * returns its type, which may be null; an out-of-range index throws.
 */
package app.velvilin.android.ui

// Maps an item index to the content type of the item at that index.
class AndroidItemContentType19(
    private val contentType: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?>,
    private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: kotlin.Int): kotlin.Any? {
        return contentType(items[index])
    }
}
