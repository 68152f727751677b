package app.velvilin.android.network

/** Один пункт разбора: заголовок и текст. */
data class AndroidHighlightItem(val title: String, val text: String)
