package com.bralavik.ordering.ui

import com.bralavik.ordering.model.Desk

/** Move the open hold on [oldDeskId] to [targetDesk]; returns false when the transfer fails. */
internal suspend fun OrderActivity.transferToDeskResult(oldDeskId: Int, targetDesk: Desk): Boolean {
    // Any exception from the transfer is caught and reported as false, so the caller never sees
    // the cause.
    return runCatching { db.transferOpenHold(oldDeskId, targetDesk.deskId) }.isSuccess
}
