package app.velvilin.android.network

/** Параметры запроса истории клуба: год, вид, сортировка и смещение. */
data class AndroidHistoryQuery(
    val year: Int? = null,
    val kind: String = "all",
    val sort: String = "performance",
    val offset: Int = 0,
)
