/*
 * Queries desks transferable from the activity's current desk, giving an empty list on any
 * failure.
 */
package com.bralavik.ordering.ui

internal class TransferableDesksLoader(private val activity: OrderActivity) {
    suspend operator fun invoke() = runCatching { activity.db.transferableDesks(activity.deskId) }.getOrElse { emptyList() }
}
