/*
 * Describes one training task with its prompt, answer options and metadata, and derives premium
 * status from its related learning ids and tags.
 */
package app.velvilin.android.network

import app.velvilin.client.training.TrainingContentPolicy

data class AndroidTrainingTask(
    val id: String,
    val title: String,
    val prompt: String,
    val taskType: String = "",
    val difficulty: String = "",
    val estimatedMinutes: Int = 0,
    val options: List<String> = emptyList(),
    val correctOptionIndex: Int? = null,
    val explanation: String = "",
    val tags: List<String> = emptyList(),
    val relatedLearningIds: List<String> = emptyList(),
    val order: Int = 0
) {
    /**
     * Computed by TrainingContentPolicy on every read rather than stored, so it is not a
     * constructor field.
     */
    val isPremium: Boolean
        get() = TrainingContentPolicy.premiumTask(relatedLearningIds, tags)
}
