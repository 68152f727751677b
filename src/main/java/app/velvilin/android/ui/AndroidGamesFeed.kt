package app.velvilin.android.ui

/** Which titled block of the Игры screen a row lands in. */
enum class AndroidGamesFeed(val title: String, val id: String) {
  /**
   * title is the pill label; id feeds the pill's test tag.
   */
  Upcoming("Ближайшие", "upcoming"),
  Mine("Мои записи", "mine"),
}
