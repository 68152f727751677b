/*
 * Function that ignores its argument and always returns null.
 */
package app.velvilin.android.game

private object AndroidJudgeRosterNullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
