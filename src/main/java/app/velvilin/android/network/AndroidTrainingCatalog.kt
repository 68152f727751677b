/*
 * Groups learning sections, glossary terms and master classes, each empty by default.
 */
package app.velvilin.android.network

data class AndroidTrainingCatalog(
    val sections: List<AndroidLearningSection> = emptyList(),
    val terms: List<AndroidGlossaryTerm> = emptyList(),
    val masterClasses: List<AndroidMasterClass> = emptyList()
)
