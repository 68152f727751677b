/*
 * Turns a server report on deleting published posts into display values: an overall message,
 * per-platform statuses, readable problem lines and links for manual removal. Every member is a
 * getter, recomputed on each access from the constructor values. No other state is shared, so the
 * getters can be read in any order. Per-platform state and overall completion draw on the same
 * channel and object fields, but with separate rules.
 */
package app.velvilin.android.network

import java.net.URI

data class PublicationCleanup(
    val state: String,
    val channels: List<CleanupChannel> = emptyList(),
    val objects: List<CleanupObject> = emptyList(),
    val inventoryKnown: Boolean = true,
) {
    val pending get() = state == "pending"

    /**
     * All checks use all(), which is true on an empty list, so state "deleted" with no channels or
     * objects and a known inventory counts as fully deleted.
     */
    val fullyDeleted get() = state == "deleted" &&
        inventoryKnown &&
        channels.all { it.complete && it.warning.isBlank() } &&
        objects.all { it.state == "deleted" && it.owned }

    /**
     * A "deleted" state without full confirmation gets the same text as any unrecognised state.
     */
    val message get() = when (state) {
        "manual" -> "Нужна ручная очистка"
        "pending" -> "Удаляем публикации"
        "deleted" -> if (fullyDeleted) "Публикации удалены" else "Удаление публикаций пока не подтверждено."
        else -> "Удаление публикаций пока не подтверждено."
    }

    val platformStatuses get():List<CleanupPlatformStatus> {
        // Providers come from both lists, deduplicated and sorted alphabetically, so "vk", "max",
        // "telegram" come out as max, telegram, vk.
        return (channels.map { it.provider } + objects.map { it.provider })
            .distinct()
            .sorted()
            .map { provider ->
                val providerObjects = objects.filter { it.provider == provider }
                val providerChannels = channels.filter { it.provider == provider }
                CleanupPlatformStatus(
                    id = provider,
                    title = mapOf("telegram" to "Telegram", "vk" to "VK", "max" to "MAX")[provider] ?: provider,
                    // Checked in order: manual problems first, then confirmed deletion, then retry
                    state = when {
                        // One warned channel, or one blocked or unowned object, makes the whole
                        // provider Manual even when its other items are deleted.
                        providerChannels.any { it.warning.isNotBlank() } ||
                            providerObjects.any { it.state == "blocked" || !it.owned } -> CleanupPlatformState.Manual
                        // Deleted needs at least one channel for that provider, so a provider
                        // known only through objects never reaches Deleted.
                        inventoryKnown &&
                            providerChannels.isNotEmpty() &&
                            providerChannels.all { it.complete } &&
                            providerObjects.all { it.state == "deleted" && it.owned } -> CleanupPlatformState.Deleted
                        providerObjects.any { it.state == "retry" || it.state == "unknown" } -> CleanupPlatformState.Retry
                        inventoryKnown -> CleanupPlatformState.Pending
                        else -> CleanupPlatformState.Unknown
                    },
                )
            }
    }
    val platformLines get() = platformStatuses.map {
        // Manual gets its own wording, and every other state shows its label in lower case.
        val value = if (it.state == CleanupPlatformState.Manual) "нужно удалить вручную" else it.state.label.lowercase()
        "${it.title}: $value"
    }

    /**
     * Codes are deduplicated before lookup, so each message appears once. Blank or unrecognised
     * codes get null from the map and are dropped.
     */
    val problemLines get() = (channels.map { it.warning } + objects.map { it.error })
        .distinct()
        .mapNotNull {
            mapOf(
                "permission_denied" to "Недостаточно прав на удаление.",
                "authorization_required" to "Подключение требует повторного входа.",
                "too_old" to "Площадка больше не разрешает удалить это сообщение.",
                "legacy_replies" to "Старые ответы бота требуют ручной очистки.",
                "ownership_unknown" to "Нет подтверждения, что публикацию создала VelviLin.",
                "unknown_send" to "Нужна ручная проверка отправки.",
                "unknown_result" to "Результат удаления пока не подтверждён.",
            )[it]
        }

    // Only https links without user info to known platform hosts are offered
    val manualLinks get() = objects
        .filter { it.state == "blocked" || !it.owned }
        .map { it.url }
        .distinct()
        .filter { runCatching {
            // A malformed string makes the URI constructor throw, and runCatching turns that into
            // false. Host matching is exact, so subdomains are excluded.
            val uri = URI(it)
            uri.scheme == "https" &&
                uri.userInfo == null &&
                uri.host in setOf("t.me", "vk.com", "vk.ru")
        }.getOrDefault(false) }
}
