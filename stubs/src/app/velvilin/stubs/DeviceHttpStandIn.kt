/*
 * Stand-in for one trait of the device's HTTP stack: Android's HttpURLConnection accepts PATCH, and
 * the app's transport sends it on API 26 and up. Under Robolectric the JVM's own HttpURLConnection
 * serves the requests and refuses PATCH, so this swaps PATCH into the JVM's list of allowed
 * methods, in place of TRACE, which the app never sends. Needs --add-opens java.base/java.net
 * (set in surefire's argLine). The app's code is unchanged.
 */
package app.velvilin.stubs

import java.net.HttpURLConnection

object DeviceHttpStandIn {
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
