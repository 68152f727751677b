/*
 * Stateless singleton that ignores its argument, so every item, null or not, maps to null.
 */
package app.velvilin.android.ui

// Default content type: every item has none.
object AndroidItemDefault17 : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
