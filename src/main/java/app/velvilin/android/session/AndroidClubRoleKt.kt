/*
 * Maps role codes to Russian display titles and returns an unknown code unchanged.
 */
package app.velvilin.android.session

fun AndroidClubRole.roleTitle(): String =
    when (role) {
        "owner" -> "Владелец"
        "club_admin" -> "Админ клуба"
        "organizer" -> "Организатор"
        "judge" -> "Судья"
        else -> role
    }
