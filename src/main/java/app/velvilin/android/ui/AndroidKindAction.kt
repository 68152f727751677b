/*
 * One-argument action that passes the received string unchanged to the model's kind(), without
 * checking it.
 */
package app.velvilin.android.ui

internal class AndroidKindAction(
    private val model: AndroidClubHistoryModel,
) : kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p0: kotlin.String): kotlin.Unit {
        model.kind(p0)
    }
}
