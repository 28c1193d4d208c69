/*
 * Deletes a stored cart line: the caller supplies the coroutine, the delete runs on the IO
 * dispatcher, any error message becomes a toast, and the cart then reloads.
 */
package com.bralavik.ordering.ui

import android.widget.Toast
import com.bralavik.ordering.model.CartLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteCartLineAction(
    private val activity: CartActivity,
    private val line: CartLine,
) {
    suspend operator fun invoke() {
        val res = withContext(Dispatchers.IO) {
            try { activity.db.deleteCartLine(line.holdDetailId); "ok" }
            catch (e: Throwable) { e.message ?: Lang.connectionFailed(activity.prefs) }
        }
        if (res != "ok") Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()
        activity.loadCart()
    }
}
