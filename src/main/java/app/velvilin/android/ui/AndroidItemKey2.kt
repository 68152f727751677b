/*
 * Turns a per-item key function into an index lookup: each call fetches items[index] and returns
 * the key unchanged, and an out-of-range index throws.
 */
package app.velvilin.android.ui

// Maps an item index to the key of the item at that index.
class AndroidItemKey2(
    private val key: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any>,
    private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: kotlin.Int): kotlin.Any {
        return key(items[index])
    }
}
