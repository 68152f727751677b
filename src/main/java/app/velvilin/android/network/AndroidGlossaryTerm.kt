package app.velvilin.android.network

/** Термин глоссария. */
data class AndroidGlossaryTerm(val id: String, val term: String, val definition: String)
