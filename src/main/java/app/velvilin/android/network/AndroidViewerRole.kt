/*
 * Three fixed viewer roles, ordered by ordinal as Red, Black, then Sheriff.
 */
package app.velvilin.android.network

enum class AndroidViewerRole { Red, Black, Sheriff }
