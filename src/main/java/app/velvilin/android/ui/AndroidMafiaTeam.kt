/*
 * Three-way team value, with Unknown for anything neither Red nor Black.
 */
package app.velvilin.android.ui

enum class AndroidMafiaTeam {
    Red,
    Black,
    Unknown,
}
