/*
 * Exercises CartActivity for desk 1, which merges the pending cart kept in AppPrefs with the
 * desk's HoldDetail lines in the database. The tests check the rows and total, editing and
 * deleting of unsent lines, and sending to the kitchen. They assert on adapter rows, on toasts and
 * on direct SQL queries against the server started for each test. setUp leaves one pending water
 * (2 × €1.50). It also adds one paella and one beer added by "luis", then marks ProductID 2 (the
 * beer) as sent.
 */
package com.bralavik.ordering.ui

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.bralavik.ordering.R
import com.bralavik.ordering.appContext
import com.bralavik.ordering.config
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.enter
import com.bralavik.ordering.latestDialog
import com.bralavik.ordering.latestToast
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.query
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.tapItem
import com.bralavik.ordering.ui.adapter.CartDisplayRow
import com.bralavik.ordering.update
import com.bralavik.ordering.useLocalDatabase
import com.bralavik.ordering.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartActivityTest {
    private val server = startDatabase()
    private lateinit var prefs: AppPrefs
    /**
     * This helper opens its own connection with the same config as the activity, so database setup
     * in setUp goes around the UI.
     */
    private val db = SqlServerHelper(server.config())
    /**
     * Quantity 2 at unit price 1.5 makes the pending line's total €3.00.
     */
    private val water = PendingCartItem(1, "Agua", "Water", "10", 1.5, 10.0, "2", qty = 2.0)

    @Before
    fun setUp() {
        prefs = useLocalDatabase(server.port())
        prefs.saveUser(1, "ana", "Ana")
        prefs.savePendingCart(1, listOf(water))
        db.addProductToDesk(1, 1, "luis", db.products(2, 1, "paella").single(), null, 0.0)
        db.addProductToDesk(1, 1, "luis", db.products(1, 1, "cerveza").single(), null, 0.0)
        // Marking ProductID 2 as printed with an order time makes the beer a sent line that the
        // cart refuses to edit. Paella (ProductID 3) stays unsent.
        server.update("UPDATE HoldDetail SET isprint=1, ordertime=GETDATE() WHERE ProductID=2")
    }

    @After
    fun stop() = server.close()

    /**
     * Waits until the adapter has loaded. The default of 6 rows is the full setUp state. Passing 4
     * matches the state with the pending section and its item removed.
     */
    private fun open(rowCount: Int = 6): Pair<Activity, ListView> {
        val intent = Intent(appContext(), CartActivity::class.java).putExtra("deskId", 1).putExtra("deskNo", "S1")
        val activity = Robolectric.buildActivity(CartActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.lvCart)
        waitFor { (list.adapter?.count ?: 0) == rowCount }
        return activity to list
    }

    /**
     * Every adapter item is cast to CartDisplayRow, so the adapter must hold only that type.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as CartDisplayRow }

    @Test
    fun showsPendingItemsAndDatabaseLinesWithTheirTotal() {
        val (activity, list) = open()
        assertEquals(Lang.cartTitle(prefs, "S1"), activity.findViewById<TextView>(R.id.tvCartTitle).text.toString())
        val rows = rows(list)
        // The pending section comes first and is followed by its water line. The "----luis"
        // section of database lines comes after them.
        assertEquals(CartDisplayRow.Section(Lang.pendingHeader(prefs)), rows[0])
        assertEquals("€3.00", (rows[1] as CartDisplayRow.Item).total)
        assertTrue((rows[2] as CartDisplayRow.Section).text.startsWith("----luis "))
        // The database lines' totals are compared as a set, so their order under the luis section
        // does not matter.
        assertEquals(setOf("€12.00", "€2.50"), rows.filterIsInstance<CartDisplayRow.Item>().drop(1).map { it.total }.toSet())
        // The grand total counts pending and database lines together: 3.00 + 12.00 + 2.50 = 17.50.
        assertEquals(Lang.cartTotal(prefs, 3.0 + 12.0 + 2.5), activity.findViewById<TextView>(R.id.tvTotal).text.toString())
    }

    @Test
    fun editsUnsentLinesAndRefusesSentOnes() {
        val (_, list) = open()
        val rows = rows(list)
        // Rows are found by their shown total because the two database lines' order is not fixed.
        val paella = rows.indexOfFirst { it is CartDisplayRow.Item && it.total == "€12.00" }
        val beer = rows.indexOfFirst { it is CartDisplayRow.Item && it.total == "€2.50" }

        // The beer is sent (isprint=1), so tapping it only toasts the refusal and opens no dialog.
        list.performItemClick(null, beer, 0)
        assertEquals(Lang.cannotEditSent(prefs), latestToast())

        list.performItemClick(null, paella, 0)
        // Item 0 of the line dialog leads to a quantity prompt. A negative quantity is rejected
        // and the prompt stays usable for a second entry.
        latestDialog().tapItem(0)
        latestDialog().enter("-1")
        assertEquals(Lang.invalidQuantity(prefs), latestToast())
        latestDialog().enter("3")
        // Quantity 3 at €12.00 must be saved as a LineTotal of 36.00. Column index 1 of the first
        // row is that total.
        waitFor { server.query("SELECT Qty, LineTotal FROM HoldDetail WHERE ProductID=3")[0][1].toString() == "36.00" }
        // The hold header total is recalculated from database lines only: 36.00 + 2.50 = 38.50.
        // The pending water is not counted.
        waitFor { server.query("SELECT GrandTotal FROM HoldHeader")[0][0].toString() == "38.50" }

        // The list must reload before the paella is tapped again, or the click would reach stale
        // row data.
        waitFor { rows(list).any { it is CartDisplayRow.Item && it.total == "€36.00" } }
        list.performItemClick(null, paella, 0)
        // Item 2 of the same dialog deletes the line, leaving no HoldDetail row for ProductID 3.
        latestDialog().tapItem(2)
        waitFor { server.query("SELECT COUNT(*) FROM HoldDetail WHERE ProductID=3")[0][0].toString() == "0" }

        // A pending item at quantity 0 leaves the cart.
        list.performItemClick(null, 1, 0)
        latestDialog().tapItem(0)
        latestDialog().enter("0")
        waitFor { prefs.pendingCart(1).isEmpty() }
    }

    @Test
    fun sendsPendingItemsAndUnsentLinesToTheKitchen() {
        val (activity, _) = open()
        activity.findViewById<android.view.View>(R.id.btnSend).performClick()
        // Sending asks for confirmation. Only the positive button starts the send, after which the
        // activity finishes with RESULT_OK.
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(Lang.sendSuccess(prefs), latestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(prefs.pendingCart(1).isEmpty())
        val lines = server.query("SELECT ProductID, Qty, isprint, camarero FROM HoldDetail ORDER BY ProductID")
        // The pending water becomes ProductID 1 in HoldDetail, next to the existing beer (2) and
        // paella (3). All three lines end up marked as printed.
        assertEquals(listOf(1, 2, 3), lines.map { (it[0] as Number).toInt() })
        assertTrue(lines.all { (it[2] as Number).toInt() == 1 })
        // The inserted line takes the logged-in user "ana" as camarero, while the setUp lines were
        // added by "luis".
        assertEquals("ana", lines[0][3])
        // Only the kitchen group has a printer: one task, holding the paella.
        val tasks = server.query("SELECT Data FROM Printtask")
        assertEquals(1, tasks.size)
        assertTrue(tasks[0][0].toString().contains("\"productName\":\"Paella\""))
        // After the send, desk 1 is busy (status 1) and its hold total is 3.00 + 2.50 + 12.00 =
        // 17.5.
        assertEquals(listOf(1, 17.5), server.query("SELECT d.Status, h.GrandTotal FROM DeskTable d JOIN HoldHeader h ON h.HoldID=d.CurrentHoldID WHERE d.DeskID=1")[0].map { (it as Number).toDouble() }.let { listOf(it[0].toInt(), it[1]) })
    }

    @Test
    fun nothingToSendShowsTheServersMessage() {
        // The pending cart is cleared and every line is marked sent, so nothing is left to send
        // and only 4 rows load.
        prefs.clearPendingCart(1)
        server.update("UPDATE HoldDetail SET isprint=1")
        val (activity, _) = open(4)
        activity.findViewById<android.view.View>(R.id.btnSend).performClick()
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { latestToast() != null }
        // The refusal text is the message that comes back from the server side, shown unchanged,
        // and no print task is written.
        assertEquals("当前没有未送厨菜品", latestToast())
        assertEquals(0, server.query("SELECT COUNT(*) FROM Printtask")[0][0].toString().toInt())
    }
}
