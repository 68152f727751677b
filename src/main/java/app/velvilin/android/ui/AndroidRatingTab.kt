/*
 * Defines the three rating tabs, each with a label and test tag.
 */
package app.velvilin.android.ui

enum class AndroidRatingTab(val title: String, val testTag: String) { Me("Я", "rating_me"), Players("Игроки", "rating_players"), Clubs("Клубы", "rating_clubs") }
