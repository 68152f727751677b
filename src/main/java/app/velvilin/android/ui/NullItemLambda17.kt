/*
 * Shared object whose invoke returns null for every index value passed in.
 */
package app.velvilin.android.ui

private object NullItemLambda17 : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
