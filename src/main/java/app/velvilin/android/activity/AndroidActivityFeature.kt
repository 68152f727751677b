/*
 * Lists the app areas whose activity is reported, each paired with a lowercase apiValue string;
 * AndroidForegroundActivity starts from FOREGROUND until another is set.
 */
package app.velvilin.android.activity

enum class AndroidActivityFeature(val apiValue: String) {
    FOREGROUND("foreground"),
    GAMES("games"),
    HISTORY("history"),
    LIVE("live"),
    TRAINING("training"),
    PROFILE("profile"),
    STATISTICS("statistics"),
    CLUB_OVERVIEW("club_overview"),
    CLUB_CALENDAR("club_calendar"),
    CLUB_PLAYERS("club_players"),
    CLUB_GAMES("club_games"),
    CLUB_BROADCAST("club_broadcast"),
    CLUB_SUBSCRIPTION("club_subscription"),
    CLUB_HEADQUARTERS("club_headquarters"),
    ;
}
