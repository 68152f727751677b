/*
 * Stateless singleton that ignores its argument and yields null for every item, null or not.
 */
package app.velvilin.android.ui

// Default content type: every item has none.
object AndroidItemDefault13 : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
