/*
 * Pairs a key with cached, fetch and offline lookups; offline defaults false.
 */
package app.velvilin.android.training

class AndroidTrainingSource<T : Any>(
    val key: String,
    val cached: () -> T?,
    val fetch: () -> TrainingSnapshot<T>,
    val offline: () -> Boolean = { false },
)
