/*
 * Drives OrderActivity for a desk. The tests cover category buttons, per-zone price levels, search
 * and the empty-list placeholder. They also add plain, condiment, open-price and combo products to
 * the pending cart in AppPrefs, open the cart and transfer a desk's hold. Products are reached
 * through the activity's productList, which the screen refills after each category click or
 * search, and the helpers wait for it before each tap. Every test starts its own database and logs
 * in as "ana" in setUp.
 */
package com.bralavik.ordering.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.bralavik.ordering.R
import com.bralavik.ordering.appContext
import com.bralavik.ordering.config
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.enter
import com.bralavik.ordering.latestDialog
import com.bralavik.ordering.latestToast
import com.bralavik.ordering.model.Product
import com.bralavik.ordering.query
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.tapItem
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
class OrderActivityTest {
    private val server = startDatabase()
    private lateinit var prefs: AppPrefs

    @Before
    fun setUp() {
        prefs = useLocalDatabase(server.port())
        prefs.saveUser(1, "ana", "Ana")
    }

    @After
    fun stop() = server.close()

    /**
     * Waits for all three category buttons and a non-empty product list. Taps made earlier would
     * reach an unloaded screen.
     */
    private fun open(deskId: Int, deskNo: String): OrderActivity {
        val intent = Intent(appContext(), OrderActivity::class.java).putExtra("deskId", deskId).putExtra("deskNo", deskNo)
        val activity = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<LinearLayout>(R.id.categoryContainer).childCount == 3 && activity.productList.isNotEmpty() }
        return activity
    }

    /**
     * Category buttons are zero-based while category ids start at 1. Index 1 therefore waits for
     * products with categoryId 2, in the expected count.
     */
    private fun showCategory(activity: OrderActivity, index: Int, size: Int) {
        activity.findViewById<LinearLayout>(R.id.categoryContainer).getChildAt(index).performClick()
        waitFor { activity.productList.size == size && activity.productList.all { it.categoryId == index + 1 } }
    }

    private fun tapProduct(activity: OrderActivity, name: String) {
        val list = activity.findViewById<ListView>(R.id.lvProducts)
        val i = activity.productList.indexOfFirst { it.productName == name }
        // The row view is built through the adapter so the click listener gets a real view. Idling
        // then runs any dialog or toast the tap posts.
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun listsTheDesksPricesSearchesAndAddsAProduct() {
        val activity = open(3, "T1")
        assertEquals(Lang.deskTitle(prefs, "T1"), activity.findViewById<android.widget.TextView>(R.id.tvDeskInfo).text.toString())
        assertEquals(listOf("Bebidas", "Platos", "Menus"), (0 until 3).map { (activity.findViewById<LinearLayout>(R.id.categoryContainer).getChildAt(it) as Button).text.toString() })
        // Terraza is price level 2: water has a second price, beer falls back to its first.
        assertEquals(listOf("Cerveza" to 2.5, "Agua" to 2.0), activity.productList.map { it.productName to it.price })

        // "wat" matches water's English name, "Water", so one product remains.
        activity.findViewById<android.widget.EditText>(R.id.etSearch).setText("wat")
        activity.findViewById<View>(R.id.btnSearch).performClick()
        waitFor { activity.productList.size == 1 }
        activity.findViewById<android.widget.EditText>(R.id.etSearch).setText("nada")
        activity.findViewById<View>(R.id.btnSearch).performClick()
        waitFor { activity.productList.isEmpty() }
        // With no matches, the adapter shows the noProductInCategory text as its only item instead
        // of an empty list.
        assertEquals(Lang.noProductInCategory(prefs), activity.findViewById<ListView>(R.id.lvProducts).adapter.getItem(0))
        activity.findViewById<android.widget.EditText>(R.id.etSearch).setText("")

        showCategory(activity, 1, 3)
        tapProduct(activity, "Paella")
        assertEquals(Lang.addedPending(prefs, "Paella"), latestToast())
        val item = prefs.pendingCart(3).single()
        // Paella added at desk 3 takes the Terraza price, 14.0, together with its printer "1" and
        // a stored image.
        assertEquals(14.0, item.unitPrice, 0.0)
        assertEquals("1", item.printer)
        assertTrue(item.imageBase64!!.isNotBlank())

        activity.findViewById<View>(R.id.btnCart).performClick()
        val cart = shadowOf(activity).nextStartedActivity
        assertEquals(CartActivity::class.java.name, cart.component!!.className)
        assertEquals(3, cart.getIntExtra("deskId", 0))
    }

    @Test
    fun remarkProductsAskForCondimentsAndOpenPriceProductsForNameAndPrice() {
        val activity = open(1, "S1")
        showCategory(activity, 1, 3)
        tapProduct(activity, "Filete")
        // Filete opens a condiment dialog. Choosing item 2 and confirming adds it with the
        // condiment text "Queso" and an extra €1.50.
        latestDialog().tapItem(2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val steak = prefs.pendingCart(1).single()
        assertEquals("Queso", steak.condimentText)
        assertEquals(1.5, steak.condimentAmount, 0.0)

        tapProduct(activity, "Varios")
        // Varios asks for a name and a price. "x" is rejected with the invalid-quantity toast, and
        // nothing is added.
        latestDialog().enter("Tarta", "x")
        assertEquals(Lang.invalidQuantity(prefs), latestToast())
        // The decimal comma in "4,5" is read as 4.5.
        latestDialog().enter("Tarta", "4,5")
        val cake = prefs.pendingCart(1).last()
        assertEquals("Tarta" to 4.5, cake.productName to cake.unitPrice)
    }

    @Test
    fun comboPicksKeepTheirGroupLimitsAndGoToTheCartUnderTheMainItem() {
        val activity = open(1, "S1")
        showCategory(activity, 2, 1)
        tapProduct(activity, "Menu del dia")
        waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = latestDialog()
        // The dialog's own listView is excluded, leaving the options list built into its custom
        // content.
        val options = (dialog.window!!.decorView.findViewsOfType(ListView::class.java)).first { it !== dialog.listView }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming with nothing picked names the first group, "Primero", and its needed count of
        // 1 out of 1.
        assertEquals(Lang.comboNeedSelect(prefs, "Primero", 1, 1), latestToast())

        options.performItemClick(null, 0, 0) // Paella
        // Tapping again after one pick in a group with a limit of 1 is refused with the max-select
        // toast.
        options.performItemClick(null, 0, 0) // a second pick: over the limit of 1
        assertEquals(Lang.comboMaxSelect(prefs, 1), latestToast())
        // The first child of the options' parent is a scroll bar of group buttons. Child 1 of its
        // row switches to the "Bebida" group.
        val groupBar = (options.parent as LinearLayout).getChildAt(0) as android.widget.HorizontalScrollView
        (groupBar.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        options.performItemClick(null, 1, 0) // Cerveza +0.50
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val cart = prefs.pendingCart(1)
        // The combo main line comes first, followed by its picks in the order chosen.
        assertEquals(listOf("Menu del dia", "Paella", "Cerveza"), cart.map { it.productName })
        assertTrue(cart[0].isComboMain)
        // Each pick points to the main line's comboLocalId, which ties the three lines together.
        assertEquals(listOf(cart[0].comboLocalId, cart[0].comboLocalId), cart.drop(1).map { it.comboParentLocalId })
        assertEquals(listOf("Primero", "Bebida"), cart.drop(1).map { it.comboGroupName })
        // The beer pick keeps only its €0.50 surcharge as its unit price.
        assertEquals(0.5, cart[2].unitPrice, 0.0)
    }

    @Test
    fun transfersTheOpenHoldToAFreeDesk() {
        val db = SqlServerHelper(server.config())
        // Desk 1 gets a €12.00 paella so there is an open hold to move.
        db.addProductToDesk(1, 1, "ana", db.products(2, 1, "paella").single(), null, 0.0)
        val activity = open(1, "S1")
        activity.findViewById<View>(R.id.btnTransfer).performClick()
        waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        // The free desks are labelled "<zone> <desk>". The test picks "Sala S2" by its label, not
        // by its position.
        val labels = (0 until latestDialog().listView.adapter.count).map { latestDialog().listView.adapter.getItem(it).toString() }
        latestDialog().tapItem(labels.indexOf("Sala S2"))
        waitFor { activity.isFinishing }
        assertEquals(Lang.transferSuccess(prefs, "S2"), latestToast())
        val desks = db.desks(null).associateBy { it.deskId }
        assertTrue(desks[2]!!.isBusy)
        assertEquals(12.0, desks[2]!!.currentTotal, 0.0)
        assertEquals(null, desks[1]!!.currentHoldId)
        // After the transfer, desk 2 holds the €12.00 hold and desk 1 is left with no hold and
        // status 0.
        assertEquals(0, desks[1]!!.status)
    }

    @Test
    fun noFreeDeskToTransferTo() {
        // Every desk except 1 is marked busy, so no desk is left to transfer to.
        server.update("UPDATE DeskTable SET Status=1 WHERE DeskID<>1")
        val activity = open(1, "S1")
        activity.findViewById<View>(R.id.btnTransfer).performClick()
        waitFor { latestToast() != null }
        assertEquals(Lang.noEmptyDeskForTransfer(prefs), latestToast())
        // Desk 1 had no lines, and the refused transfer leaves no hold header in the database.
        assertEquals(0, server.query("SELECT COUNT(*) FROM HoldHeader")[0][0].toString().toInt())
    }
}

/**
 * Walks the view tree depth first and collects the view itself before its children. It returns
 * every view of the type, including the root when it matches.
 */
private fun <T : View> View.findViewsOfType(type: Class<T>): List<T> {
    val out = mutableListOf<T>()
    if (type.isInstance(this)) out += type.cast(this)
    if (this is android.view.ViewGroup) for (i in 0 until childCount) out += getChildAt(i).findViewsOfType(type)
    return out
}
