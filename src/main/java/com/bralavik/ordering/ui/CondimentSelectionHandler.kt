/*
 * Writes a chosen condiment text and amount to a stored cart line on the IO dispatcher, toasts any
 * error, then reloads the cart.
 */
package com.bralavik.ordering.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.model.CartLine
import com.bralavik.ordering.model.CondimentSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CondimentSelectionHandler(
    private val activity: CartActivity,
    private val line: CartLine,
) : (CondimentSelection) -> Unit {
    override fun invoke(sel: CondimentSelection) {
        activity.lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                try {
                    // The literal "ok" marks success; a thrown error yields its message, or the
                    // Lang.connectionFailed text when it has none.
                    activity.db.updateCartLineCondiment(line.holdDetailId, sel.text, sel.amount); "ok"
                } catch (e: Throwable) { e.message ?: Lang.connectionFailed(activity.prefs) }
            }
            if (res != "ok") Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()
            // The reload runs after failures as well as successes.
            activity.loadCart()
        }
    }
}
