/*
 * Stand-in for the app's backend, which is not part of this project: learning sections and
 * articles, glossary, master classes, training tasks and the app release entry (all from the
 * seed), and the media paths (/assets/...) it hands out: uploads are served back, everything else
 * is a small generated picture.
 */
package app.velvilin.stubs.backend

import kotlinx.serialization.json.JsonObject

private fun Call.published(list: List<JsonObject>) =
    list.filter { (q("status") ?: "published") == (it.s("status") ?: "published") }.take(qi("limit", 500)).map { JsonObject(it - "status") }

/** Compares dotted versions numerically: "0.3.9" < "0.3.22". */
private fun versionLess(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}

fun Router.contentRoutes() {
    get("/v1/learning") { obj("sections" to store.content.objs("sections").sortedBy { it.i("order") }) }
    get("/v1/learning/*/articles") {
        if (store.content.objs("sections").none { it.s("id") == param(0) }) throw Fail(404, "not_found")
        obj("articles" to (store.content.o("articles")?.objs(param(0)).orEmpty()).sortedBy { it.i("order") })
    }
    get("/v1/glossary") { obj("terms" to published(store.content.objs("glossary"))) }
    get("/v1/master-classes") { obj("masterClasses" to published(store.content.objs("masterClasses"))) }
    get("/v1/training-tasks") { obj("tasks" to published(store.content.objs("trainingTasks")).sortedBy { it.i("order") }) }
    get("/v1/app-release") {
        val r = store.release
        val version = q("version") ?: "0.0.0"
        val mode = when {
            versionLess(version, r.s("minimumVersion") ?: "0") -> "force"
            versionLess(version, r.s("version")!!) -> "soft"
            else -> "none"
        }
        obj(
            "release" to obj("id" to r.s("id"), "version" to r.s("version"), "title" to r.s("title"), "notes" to r.objs("notes")),
            "updateMode" to mode,
            "storeUrl" to if (q("channel") == "play") "https://play.google.com/store/apps/details?id=app.velvilin.android" else "https://downloads.example/android/",
        )
    }
    get("/assets/*/*") {
        val path = "/assets/${param(0)}/${param(1)}"
        store.assets[path]?.let { (type, bytes) -> return@get Reply(200, type, bytes) }
        val jpeg = path.endsWith(".jpg") || path.endsWith(".jpeg")
        Reply(200, if (jpeg) "image/jpeg" else "image/png", pictureBytes(path, if (jpeg) "jpg" else "png", if (param(0) == "posters") 320 else 64))
    }
}
