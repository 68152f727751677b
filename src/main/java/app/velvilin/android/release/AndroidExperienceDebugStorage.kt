/*
 * Intercepts getSharedPreferences and records every redirected name, so close() can delete exactly
 * those files through the base context. Names that are not redirected pass through untouched.
 */
package app.velvilin.android.release

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.util.UUID

// When active, redirects release and rating preferences to throwaway files removed on close().
class AndroidExperienceDebugStorage(
    context: Context,
    private val active: Boolean,
) : ContextWrapper(context) {
    /**
     * A fresh UUID per instance keeps two instances from sharing or deleting each other's files.
     */
    private val prefix = "experience-ui-${UUID.randomUUID()}-"
    private val names = mutableSetOf<String>()

    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        val target = if (active && name in setOf("velvilin-release", "velvilin-rating")) {
            "$prefix$name"
        } else {
            name
        }
        if (target != name) names.add(target)
        return super.getSharedPreferences(target, mode)
    }

    fun close() {
        names.forEach(baseContext::deleteSharedPreferences)
        names.clear()
    }
}
