/*
 * Groups one account's social state: a closed-tables store and a follows store, each built on its
 * own repository and tagged with the account's user id. cancelPending forwards to both stores.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidPersonalClosedTablesRepository
import app.velvilin.android.network.AndroidPlayerFollowRepository
import app.velvilin.android.network.LiveAndroidPersonalClosedTablesRepository
import app.velvilin.android.network.LiveAndroidPlayerFollowRepository

internal class AndroidPersonalSocialOwner(
    val accountUserId: String,
    tablesRepository: AndroidPersonalClosedTablesRepository,
    followsRepository: AndroidPlayerFollowRepository,
) {
    val tables = AndroidPersonalTablesStore(tablesRepository)
    val follows = AndroidPlayerFollowsStore(followsRepository)

    fun cancelPending() {
        tables.cancelPending()
        follows.cancelPending()
    }

    companion object {
        /**
         * Both live repositories are built from the same session token, and the owner takes that
         * session's user id.
         */
        fun live(session: AndroidSession) =
            AndroidPersonalSocialOwner(
                accountUserId = session.userId,
                tablesRepository = LiveAndroidPersonalClosedTablesRepository(session.token),
                followsRepository = LiveAndroidPlayerFollowRepository(session.token),
            )
    }
}
