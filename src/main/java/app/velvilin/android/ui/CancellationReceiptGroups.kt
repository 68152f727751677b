/*
 * Holds event cancellation receipts split into visible and archived lists.
 */
package app.velvilin.android.ui

data class CancellationReceiptGroups(
    val visible: List<EventCancellationReceipt>,
    val archived: List<EventCancellationReceipt>,
)
