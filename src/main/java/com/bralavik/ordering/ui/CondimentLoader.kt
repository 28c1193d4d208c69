package com.bralavik.ordering.ui

import android.widget.Toast
import com.bralavik.ordering.model.CondimentItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches all condiments. On failure shows the error and returns an empty list.
 */
internal class CondimentLoader(
    private val activity: OrderActivity
) {
    /**
     * A failure is shown as a toast before the empty list, so it is not taken for having no
     * condiments; cancellation is passed on.
     */
    suspend fun run(): List<CondimentItem> = try {
        activity.db.condiments()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, e.message ?: Lang.connectionFailed(activity.prefs), Toast.LENGTH_SHORT).show()
        }
        emptyList()
    }
}
