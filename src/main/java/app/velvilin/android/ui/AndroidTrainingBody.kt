/*
 * Picks the training content for the selected tab. The Tasks tab renders without the catalog.
 * Every other tab shows an error or loading card until a catalog exists, then passes its free,
 * paid, master-class or term data to a list.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.freeSections
import app.velvilin.android.network.paidSections

@Composable
fun AndroidTrainingBody(
    tab: AndroidTrainingTab,
    catalog: AndroidTrainingCatalog?,
    error: String?,
    onOpen: (String) -> Unit,
    onOpenTerm: (String) -> Unit = {},
    onOpenMaster: (String) -> Unit = {},
) {

    when {
        tab == AndroidTrainingTab.Tasks -> AndroidTrainingTasksBody()
        // An error shows only while no catalog is loaded, so an already loaded catalog stays
        // visible when a later error arrives.
        catalog == null && error != null -> EmptyInfoCard(
            title = "Пока пусто",
            body = error,
        )
        catalog == null -> EmptyInfoCard(
            title = "Обучение",
            body = "Загружаем материалы VelviLin.",
        )
        // From here catalog is smart-cast to non-null, since both null cases above matched first.
        tab == AndroidTrainingTab.Free -> AndroidTrainingSectionList(
            sections = catalog.freeSections,
            empty = "Бесплатные курсы появятся здесь.",
            onOpen = onOpen,
        )
        tab == AndroidTrainingTab.Paid -> AndroidTrainingSectionList(
            sections = catalog.paidSections,
            empty = "Углублённые курсы появятся здесь.",
            onOpen = onOpen,
        )
        tab == AndroidTrainingTab.Master -> AndroidTrainingMasterList(
            items = catalog.masterClasses,
            onOpen = onOpenMaster,
        )
        else -> AndroidTrainingTermList(
            terms = catalog.terms,
            onOpen = onOpenTerm,
        )
    }
}
