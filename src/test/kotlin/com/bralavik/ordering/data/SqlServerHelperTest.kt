/*
 * Checks SqlServerHelper against a live local database: product lookup by price level and keyword,
 * desk listing, rollback of failed writes, cart line edits and login. Each test case gets its own
 * fresh server through the property initializers, and @After closes it.
 */
package com.bralavik.ordering.data

import com.bralavik.ordering.config
import com.bralavik.ordering.query
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SqlServerHelperTest {
    /**
     * JUnit 4 builds a new instance for every test method, so each test starts from the example
     * data alone.
     */
    private val server = startDatabase()
    private val db = SqlServerHelper(server.config())

    @After
    fun stop() = server.close()

    @Test
    fun productsUseThePriceLevelMatchTheKeywordAndSortNumericCodesFirst() {
        server.update("INSERT INTO Articulo (ProductID, UserCode, ProductName, UnitPrice, CategoryID) VALUES (7, 'ABC', 'Zumo', 3, 1)")
        // "2" before "10" shows that numeric codes sort by value rather than as text, and the
        // inserted "ABC" sorts after them.
        assertEquals(listOf("2", "10", "ABC"), db.products(1, 1, "").map { it.userCode })
        // Level 2 takes UnitPrice2 where it is set and falls back to UnitPrice where it is 0.
        assertEquals(listOf(2.5, 2.0, 3.0), db.products(1, 2, "").map { it.price })
        assertEquals(listOf("Agua"), db.products(1, 1, "WAT").map { it.productName })
        assertEquals(listOf("Cerveza"), db.products(1, 1, "cerv").map { it.productName })
        // The keyword "10" returns only code 10, not other codes or names that merely start with
        // it.
        assertEquals(listOf("10"), db.products(1, 1, "10").map { it.userCode })
        val paella = db.products(2, 1, "paella").single()
        assertTrue(paella.imageBytes!!.size > 8)
        assertEquals("1", paella.printer)
        // Images over 8000 bytes come whole.
        val big = ByteArray(20_000) { (it % 251).toByte() }
        // The image is written straight into the table, bypassing the helper, so only the read
        // path is under test.
        server.h2().use { c -> c.prepareStatement("UPDATE Articulo SET Image=? WHERE ProductID=3").use { it.setBytes(1, big); it.executeUpdate() } }
        assertTrue(big.contentEquals(db.products(2, 1, "paella").single().imageBytes))
    }

    @Test
    fun desksFilterByZoneAndCarryTheOpenHoldTotal() {
        server.update("INSERT INTO DeskTable (DeskID, ZonaID, DeskNo) VALUES (9, NULL, 'X')")
        // Puts one paella on desk 2, which opens a hold there and gives it the 12.0 total checked
        // below.
        db.addProductToDesk(2, 1, "ana", db.products(2, 1, "paella").single(), null, 0.0)
        assertEquals(listOf(1, 2, 3, 4, 9), db.desks(null).map { it.deskId }.sorted())
        // Zone 0 selects only the desk whose zone is NULL.
        assertEquals(listOf(9), db.desks(0).map { it.deskId })
        val busy = db.desks(1).single { it.deskId == 2 }
        assertTrue(busy.isBusy)
        assertEquals(12.0, busy.currentTotal, 0.001)
        assertTrue(busy.openTimeText.matches(Regex("\\d\\d:\\d\\d")))
        assertNull(db.desks(1).single { it.deskId == 1 }.currentHoldId)
    }

    @Test
    fun aFailedWriteRollsBackWhole() {
        // Desk 99 does not exist; the error must carry the helper's message and leave no
        // HoldHeader row behind.
        val error = runCatching { db.addProductToDesk(99, 1, "ana", db.products(1, 1, "").first(), null, 0.0) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("找不到桌台"))
        assertEquals(0L, (server.query("SELECT COUNT(*) FROM HoldHeader")[0][0] as Number).toLong())
    }

    @Test
    fun cartLinesKeepTaxIncludedTotalsAndCondimentEditsDoNotStack() {
        db.addProductToDesk(1, 1, "ana", db.products(2, 1, "paella").single(), null, 0.0)
        val hold = server.query("SELECT HoldNo FROM HoldHeader")[0][0].toString()
        assertTrue(hold.matches(Regex("H\\d{14}")))
        // Opening a hold sets the desk's status to 1 and its current hold number.
        assertEquals(listOf(1, hold), server.query("SELECT Status, CurrentHoldNo FROM DeskTable WHERE DeskID=1")[0].let { listOf((it[0] as Number).toInt(), it[1]) })
        val line = db.cartByDesk(1).single()
        db.updateCartLineCondiment(line.holdDetailId, "Queso", 1.1)
        // Applying the same condiment twice leaves the unit price at 12.0 + 1.1 = 13.1 rather than
        // 14.2; at quantity 2 the line total is 26.2.
        db.updateCartLineCondiment(line.holdDetailId, "Queso", 1.1)
        db.setCartLineQty(line.holdDetailId, 2.0)
        val edited = db.cartByDesk(1).single()
        assertEquals(listOf(13.1, 26.2), listOf(edited.unitPrice, edited.lineTotal))
        // Prices include tax: 26.20 at 10% is 23.82 plus 2.38.
        assertEquals(listOf("23.82", "2.38", "26.20"), server.query("SELECT LineSubtotal, LineTax, LineTotal FROM HoldDetail")[0].map { it.toString() })
        assertEquals("26.20", server.query("SELECT GrandTotal FROM HoldHeader")[0][0].toString())
    }

    @Test
    fun loginChecksThePasswordAsStored() {
        // The name matches regardless of case ("ANA" finds "ana"), while a wrong password yields
        // null.
        assertEquals("ana", db.login("ANA", "1234")?.loginName)
        assertNull(db.login("ana", "wrong"))
        assertEquals(listOf("ana", "luis"), db.activeUsers().map { it.loginName })
        // A config with the wrong password fails on connect with the server's login error.
        assertTrue(runCatching { SqlServerHelper(server.config("bad")).activeUsers() }.exceptionOrNull()!!.message!!.contains("Login failed"))
    }
}
