/*
 * Decides who may manage or cancel club events, and sorts cancellation receipts by whether their
 * cleanup has finished. Club and user ids are compared case-insensitively. A role counts if it
 * grants management of all events, or management of own events when the creator is the user.
 * isCancellationReceiptSettled is the shared test behind both receipt grouping and the compact
 * provider status, so changing it moves receipts between groups.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.CleanupPlatformState
import app.velvilin.android.network.CleanupPlatformStatus
import app.velvilin.android.network.ManagedClubEvent
import app.velvilin.android.session.AndroidClubRole

/**
 * Keeps each role in the event's club that has either grant, without checking the creator; a blank
 * event club id returns an empty list.
 */
fun eventManagementRoles(
    event: AndroidUpcomingEvent,
    roles: List<AndroidClubRole>,
): List<AndroidClubRole> =
    roles.filter {
        event.clubId.isNotBlank() && it.clubId.equals(
            event.clubId,
            ignoreCase = true,
        ) && (it.grantsOwnEventManagement || it.grantsAllEventManagement)
    }

fun canManageClubEvent(
    event: ManagedClubEvent,
    userId: String,
    roles: List<AndroidClubRole>,
): Boolean =
    userId.isNotBlank() && (roles.any {
        // The blank-userId check comes first, so a blank creatorId cannot match a blank user
        // through the own-event grant.
        it.clubId.equals(event.clubId, ignoreCase = true) &&
            (it.grantsAllEventManagement || (it.grantsOwnEventManagement &&
                event.creatorId.equals(
                    userId,
                    ignoreCase = true,
                )))
    })

/**
 * Status matching is case-sensitive, so "cancelled" or "Scheduled" is refused before any role is
 * checked.
 */
fun canCancelManagedEvent(
    event: ManagedClubEvent,
    userId: String,
    roles: List<AndroidClubRole>,
): Boolean =
    event.status in setOf(
        "scheduled",
        "draft",
        "completed",
    ) && canManageClubEvent(event, userId, roles)

fun isCancellationReceiptSettled(receipt: EventCancellationReceipt): Boolean {
    val cleanup = receipt.cleanup
    // A missing cleanup, partial deletion, or either error leaves the receipt unsettled and in the
    // active group.
    return cleanup != null && cleanup.fullyDeleted && receipt.error == null && receipt.persistenceError == null
}

// The featured receipt always stays in the active group, even once settled.
fun groupCancellationReceipts(
    receipts: List<EventCancellationReceipt>,
    featuredId: String?,
): CancellationReceiptGroups =
    CancellationReceiptGroups(
        visible = receipts.filter { !isCancellationReceiptSettled(it) || it.eventId == featuredId },
        archived = receipts.filter { isCancellationReceiptSettled(it) && it.eventId != featuredId },
    )

// Only a settled receipt with exactly one platform status that was deleted yields a status.
fun compactDeletedProvider(receipt: EventCancellationReceipt): CleanupPlatformStatus? =
    receipt.cleanup?.platformStatuses?.singleOrNull()?.takeIf {
        isCancellationReceiptSettled(receipt) && it.state == CleanupPlatformState.Deleted
    }
