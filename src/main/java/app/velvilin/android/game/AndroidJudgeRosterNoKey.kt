/*
 * Key function that returns null for every item.
 */
package app.velvilin.android.game

object AndroidJudgeRosterNoKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
