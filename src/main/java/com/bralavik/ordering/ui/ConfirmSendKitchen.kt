/*
 * Sends the order to the kitchen on the IO dispatcher, toasts the outcome, then finishes with
 * RESULT_OK or reloads the cart.
 */
package com.bralavik.ordering.ui

import android.app.Activity
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CartActivity.confirmSendKitchen() {
    val msg = withContext(Dispatchers.IO) { confirmSendKitchenMsg() }
    Toast.makeText(this@confirmSendKitchen, msg, Toast.LENGTH_SHORT).show()
    // Success is recognised only by matching the localized success text, so any other message
    // counts as failure.
    if (msg == Lang.sendSuccess(prefs)) { setResult(Activity.RESULT_OK); finish() } else loadCart()
}
