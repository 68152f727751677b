package app.velvilin.android.network

/** Typed, no-default arrival choice. */
data class AndroidRegistrationArrival(val time: String?, val intent: String?)
