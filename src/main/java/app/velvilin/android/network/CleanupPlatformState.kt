/*
 * Cleanup states for a platform, each with a Russian display label.
 */
package app.velvilin.android.network

enum class CleanupPlatformState(val label: String) {
    Deleted("Удалено"),
    Manual("Вручную"),
    Retry("Повторяем"),
    Pending("Удаляем"),
    Unknown("Проверяем"),
}
