/*
 * Pairs a key with cached, fetch and offline lookups; offline defaults false.
 */
package app.velvilin.android.training

internal class AndroidTrainingSource<T>(
    val key: String,
    val cached: () -> T?,
    val fetch: () -> TrainingSnapshot<T>,
    val offline: () -> Boolean = { false },
)
