/*
 * No-argument action that forwards every invocation to the model's more() and keeps no state.
 */
package app.velvilin.android.ui

internal class AndroidMoreAction(
    private val model: AndroidClubHistoryModel,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        model.more()
    }
}
