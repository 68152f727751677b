/*
 * Pairs loaded content with a persistence callback that defaults to doing nothing.
 */
package app.velvilin.android.training

class TrainingSnapshot<T : Any>(
    val value: T,
    val save: () -> Unit = {},
)
