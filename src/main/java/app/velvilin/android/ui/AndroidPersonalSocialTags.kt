/*
 * Holds the tag strings for the personal table screens and the follow settings screens, with fixed
 * tags as constants and per-item tags built from an id.
 */
package app.velvilin.android.ui

internal object AndroidPersonalSocialTags {
    const val TableList = "personal_tables.list"
    const val TablesScreen = "personal_tables.screen"
    const val TablesBack = "personal_tables.back"
    const val TableCreate = "personal_tables.create"
    const val TableCreateDialog = "personal_tables.create.dialog"
    const val TableCreateClub = "personal_tables.create.club"
    const val TableCreateClubPicker = "personal_tables.create.club_picker"
    const val TableClubStatus = "personal_tables.club_status"
    const val TableCreateSubmit = "personal_tables.create.submit"
    const val TableCancel = "personal_tables.cancel"
    const val TableGoing = "personal_tables.respond.going"
    const val TableNotGoing = "personal_tables.respond.not_going"
    const val TableInvite = "personal_tables.invite"

    /**
     * Entries reached from the profile use the profile.my_records prefix, while the follow
     * settings screen itself uses player_follows.
     */
    const val FollowSettingsEntry = "profile.my_records.follow_settings"
    const val MyRecordsEntry = "profile.my_records.closed_tables"
    const val FollowSettingsScreen = "player_follows.settings"
    const val FollowPrivacy = "player_follows.privacy"
    const val FollowRows = "player_follows.rows"

    /**
     * The id is lowercased, so ids that differ only in case give the same tag, e.g. table("AB12")
     * gives personal_tables.row_ab12.
     */
    fun table(id: String) = "personal_tables.row_${id.lowercase()}"
    fun inviteTable(id: String) = "personal_tables.invite_table_${id.lowercase()}"
    fun tableClubOption(id: String) = "personal_tables.club.option_${id.lowercase()}"
}
