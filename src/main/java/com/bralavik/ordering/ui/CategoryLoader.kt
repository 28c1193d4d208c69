package com.bralavik.ordering.ui

import android.widget.Toast
import com.bralavik.ordering.model.Category
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches all categories in the background. On failure shows the error and returns an empty list.
 */
internal class CategoryLoader(
    private val activity: OrderActivity
) {
    /**
     * A failure is shown as a toast before the empty list, so it is not taken for having no
     * categories; cancellation is passed on.
     */
    suspend fun run(): List<Category> = try {
        activity.db.categories()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, e.message ?: Lang.connectionFailed(activity.prefs), Toast.LENGTH_SHORT).show()
        }
        emptyList()
    }
}
