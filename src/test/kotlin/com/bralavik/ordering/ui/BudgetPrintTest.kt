/*
 * Prints a desk's budget receipt from OrderActivity's budget button to a LAN socket or to a
 * registered Sunmi printer object, then checks the bytes or bitmaps that arrive. The test also
 * covers the missing-printer and empty-desk toasts, and it renders receipts directly to compare
 * heights with zero-price lines on and off. Each test gets a fresh database from the server field,
 * which is closed in stop. setUp gives desk 1 one database line and one pending cart item, so desk
 * 1 always has lines to print.
 */
package com.bralavik.ordering.ui

import android.content.Intent
import android.view.View
import com.bralavik.ordering.R
import com.bralavik.ordering.appContext
import com.bralavik.ordering.config
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.latestToast
import com.bralavik.ordering.model.BudgetPrintData
import com.bralavik.ordering.model.BudgetPrintLine
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.printing.BudgetReceiptRenderer
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.useLocalDatabase
import com.bralavik.ordering.waitFor
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.sunmi.SunmiPrinterStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BudgetPrintTest {
    /**
     * JUnit builds a new instance per test, so each test starts its own database here and stop
     * closes it.
     */
    private val server = startDatabase()
    private lateinit var prefs: AppPrefs

    @Before
    fun setUp() {
        prefs = useLocalDatabase(server.port())
        prefs.saveUser(1, "ana", "Ana")
        val db = SqlServerHelper(server.config())
        // Desk 1 gets a paella line through the same helper the app uses, added for user "ana"
        // with no condiment and a zero extra amount.
        db.addProductToDesk(1, 1, "ana", db.products(2, 1, "paella").single(), null, 0.0)
        prefs.savePendingCart(1, listOf(PendingCartItem(1, "Agua", "Water", "10", 1.5, 10.0, "2", qty = 2.0)))
    }

    @After
    fun stop() = server.close()

    /**
     * Opens OrderActivity for the given desk with deskNo "S<id>" and taps the budget button at
     * once. Printing may still be running when this returns, which is why callers wait on the
     * toast.
     */
    private fun print(deskId: Int = 1): OrderActivity {
        val intent = Intent(appContext(), OrderActivity::class.java).putExtra("deskId", deskId).putExtra("deskNo", "S$deskId")
        val activity = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.btnBudget).performClick()
        return activity
    }

    @Test
    fun printsOnTheLanPrinterAsEscPosRaster() {
        // Port 0 lets the system choose a free port, and the backlog of 1 is enough for the single
        // print connection. Binding to loopback keeps the socket local.
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val received = ByteArrayOutputStream()
        // The reader thread takes one connection and copies its stream until the sender closes it.
        // After that, received holds every printed byte.
        val reader = thread { listener.accept().use { it.getInputStream().copyTo(received) } }
        prefs.setPrinterType("LAN")
        prefs.setPrinterAddress("127.0.0.1:${listener.localPort}")
        prefs.setPaperWidthMm(80)
        print()
        // The printing toast is shown straight after the click. The wait below then holds until it
        // is replaced by the result toast.
        assertEquals(Lang.printingBudget(prefs), latestToast())
        waitFor { latestToast() != Lang.printingBudget(prefs) }
        assertEquals(Lang.budgetPrintDone(prefs), latestToast())
        reader.join(5000)
        listener.close()

        val bytes = received.toByteArray()
        // Masking with 0xFF turns the signed Kotlin bytes into 0–255. The first two bytes must be
        // the ESC/POS initialise command (ESC @).
        assertEquals(listOf(0x1B, 0x40), bytes.take(2).map { it.toInt() and 0xFF })
        // Scanning starts at offset 5, after ESC @ and three further bytes that this test does not
        // check.
        var at = 5
        var height = 0
        var width = 0
        // Each pass reads one GS v raster block: an 8-byte header followed by its pixel data. The
        // loop stops at the first byte pair that is not GS v or when fewer than 8 bytes remain.
        while (at + 8 <= bytes.size && bytes[at].toInt() == 0x1D && bytes[at + 1].toInt() == 0x76) {
            // The width in bytes is little-endian, low byte first, so bytes 0x48,0x00 give 72.
            val xBytes = (bytes[at + 4].toInt() and 0xFF) or ((bytes[at + 5].toInt() and 0xFF) shl 8)
            val rows = (bytes[at + 6].toInt() and 0xFF) or ((bytes[at + 7].toInt() and 0xFF) shl 8)
            width = xBytes * 8
            height += rows
            // The next block starts after its header and xBytes*rows data bytes. For example, 72
            // bytes × 24 rows skips 8+1728 bytes.
            at += 8 + xBytes * rows
        }
        // An 80 mm paper setting must give 72 bytes per row, which is 576 dots. Height adds up the
        // rows of all blocks.
        assertEquals(576, width)
        assertTrue(height > 400)
        // Some pixels are printed, not all.
        assertTrue(bytes.any { it.toInt() != 0 && it.toInt() != -1 })
    }

    @Test
    fun printsOnTheSunmiPrinter() {
        val sunmi = SunmiPrinterStandIn().register(RuntimeEnvironment.getApplication())
        prefs.setPrinterType("SUNMI")
        print()
        waitFor { latestToast() != Lang.printingBudget(prefs) }
        assertEquals(Lang.budgetPrintDone(prefs), latestToast())
        // Exactly one bitmap must reach the Sunmi printer, 404 pixels wide, and the last recorded
        // call must be a four-line feed.
        assertEquals(404, sunmi.bitmaps.single().width)
        assertEquals("lineWrap(4)", sunmi.calls.last())
    }

    @Test
    fun noPrinterOrNothingToPrintSaySo() {
        // No printer type is set yet, so the tap is refused with the not-set toast.
        print()
        assertEquals(Lang.budgetPrinterNotSet(prefs), latestToast())
        prefs.setPrinterType("LAN")
        prefs.setPrinterAddress("127.0.0.1:1")
        // Desk 3 has no pending items and no database lines, so the result is the nothing-to-print
        // toast.
        print(deskId = 3)
        waitFor { latestToast() != Lang.printingBudget(prefs) }
        assertEquals(Lang.budgetNothingToPrint(prefs), latestToast())
    }

    @Test
    fun zeroPriceLinesAreLeftOutWhenThatSettingIsOff() {
        // Two one-unit lines, one of them priced 0, so turning the zero-price setting off can
        // remove exactly one row.
        val lines = listOf(BudgetPrintLine(1.0, "Agua", unitPrice = 1.5, lineTotal = 1.5), BudgetPrintLine(1.0, "Pan", unitPrice = 0.0, lineTotal = 0.0))
        val data = BudgetPrintData(shopName = "Casa", deskNo = "S1", zonaName = "Sala", cashier = "Ana", printTimeText = "2026-01-01 12:00:00", items = lines, totalQty = 2.0, totalAmount = 1.5)
        // The renderer is called directly with 58 mm paper. Only the bitmap's height is kept, to
        // compare with the render below.
        val withZero = BudgetReceiptRenderer.render(appContext(), data, 58).height
        prefs.setBudgetPrintZeroPrice(false)
        val withoutZero = BudgetReceiptRenderer.render(appContext(), data, 58)
        assertEquals(404, withoutZero.width)
        // Dropping the "Pan" line must shorten the receipt while the 58 mm width stays at 404
        // pixels.
        assertTrue(withoutZero.height < withZero)
    }
}
