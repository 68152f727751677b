/*
 * Stateless singleton that ignores its argument, so null and non-null items both yield null.
 */
package app.velvilin.android.ui

// Default content type: every item has none.
object AndroidItemDefault1 : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
