package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.getFreeSections
import app.velvilin.android.network.getPaidSections

@Composable
fun AndroidTrainingBody(
    tab: AndroidTrainingTab,
    catalog: AndroidTrainingCatalog?,
    error: String?,
    onOpen: (String) -> Unit,
    onOpenTerm: (String) -> Unit = {},
    onOpenMaster: (String) -> Unit = {},
) {

    // Tasks is checked first because it renders without a catalog. The null checks must come
    // before the tab branches below, which read catalog only after it is known to be non-null.
    when {
        tab == AndroidTrainingTab.Tasks -> AndroidTrainingTasksBody()
        // An error shows only while no catalog is loaded; with a catalog present, the error is
        // ignored.
        catalog == null && error != null -> EmptyInfoCard(
            title = "Пока пусто",
            subtitle = error,
        )
        catalog == null -> EmptyInfoCard(
            title = "Обучение",
            subtitle = "Загружаем материалы VelviLin.",
        )
        tab == AndroidTrainingTab.Free -> AndroidTrainingSectionList(
            sections = catalog.getFreeSections(),
            emptyText = "Бесплатные курсы появятся здесь.",
            onOpen = onOpen,
        )
        tab == AndroidTrainingTab.Paid -> AndroidTrainingSectionList(
            sections = catalog.getPaidSections(),
            emptyText = "Углублённые курсы появятся здесь.",
            onOpen = onOpen,
        )
        tab == AndroidTrainingTab.Master -> AndroidTrainingMasterList(
            classes = catalog.masterClasses,
            onOpen = onOpenMaster,
        )
        else -> AndroidTrainingTermList(
            terms = catalog.terms,
            onOpen = onOpenTerm,
        )
    }
}
