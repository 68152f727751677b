/*
 * Lists five training tabs, each pairing a display title with a test tag from AndroidUiTags.
 */
package app.velvilin.android.ui

enum class AndroidTrainingTab(
    val title: String,
    val testTag: String,
) {
    /**
     * Declared first, so Free has ordinal 0 and leads entries.
     */
    Free("Бесплатно", AndroidUiTags.TrainingFree),
    Paid("Углублённо", AndroidUiTags.TrainingPaid),
    Tasks("Задания", AndroidUiTags.TrainingTasks),
    Master("Мастер-классы", AndroidUiTags.TrainingMaster),
    Dictionary("Словарь", AndroidUiTags.TrainingDictionary),
}
