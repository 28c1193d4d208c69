package com.bralavik.ordering.data

import java.sql.Connection
import java.sql.Timestamp
import java.util.Locale

object SqlServerHelper {

    data class ShopHeaderInfo(
        val shopName: String,
        val shopName2: String = "",
        val cif: String = "",
        val address: String = "",
        val address2: String = "",
        val contact: String = "",
        val footerQuotation: String = "",
        val logo: ByteArray? = null
    )

    /**
     * Holds DeskID, HoldNo, GrandTotal and OpenTime, in that order.
     */
    private data class Quad<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    private fun ensurePrintGroupPrinterColumns(conn: Connection) {
        if (!columnExists(conn, "PrintGroupPrinter", "Copies")) {
            // NOT NULL with a DEFAULT lets the column be added to a table that already has rows.
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD Copies INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_Copies DEFAULT(1)") }
        }
        if (!columnExists(conn, "PrintGroupPrinter", "PaperType")) {
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD PaperType INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_PaperType DEFAULT(80)") }
        }
        if (!columnExists(conn, "PrintGroupPrinter", "PrintMode")) {
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD PrintMode INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_PrintMode DEFAULT(1)") }
        }
        /**
         * Repairs out-of-range values left in existing rows, e.g. Copies 0 becomes 1, PaperType 58
         * becomes 80, PrintMode 3 becomes 1.
         */
        conn.createStatement().use {
            it.executeUpdate("UPDATE PrintGroupPrinter SET Copies=1 WHERE ISNULL(Copies,0)<=0")
            it.executeUpdate("UPDATE PrintGroupPrinter SET PaperType=80 WHERE ISNULL(PaperType,80) NOT IN (40,80,210)")
            it.executeUpdate("UPDATE PrintGroupPrinter SET PrintMode=1 WHERE ISNULL(PrintMode,1) NOT IN (1,2)")
        }
    }

    private fun jsonEscape(value: String?): String {
        // Null is escaped as an empty string.
        val raw = value ?: ""
        val sb = StringBuilder()
        for (ch in raw) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun formatQtyForJson(v: Double): String {
        // Keeps at most three decimals with a dot, e.g. 2.0 gives "2", 1.5 gives "1.5", 1.23456
        // gives "1.235".
        val rounded = kotlin.math.round(v * 1000.0) / 1000.0
        return if (rounded % 1.0 == 0.0) {
            rounded.toInt().toString()
        } else {
            String.format(Locale.US, "%.3f", rounded).trimEnd('0').trimEnd('.')
        }
    }

    private fun refreshHoldHeaderTotals(conn: Connection, holdId: Int) {
        // Returned lines are excluded. The aggregate always yields one row, and ISNULL turns an
        // empty hold into 0 totals.
        val (subtotal, tax, grandTotal) = conn.prepareStatement(
            """
            SELECT ISNULL(SUM(LineSubtotal),0), ISNULL(SUM(LineTax),0), ISNULL(SUM(LineTotal),0)
            FROM HoldDetail
            WHERE HoldID=? AND ReturnTime IS NULL
            """.trimIndent()
        ).use { ps ->
            ps.setInt(1, holdId)
            val rs = ps.executeQuery()
            rs.next()
            Triple(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3))
        }

        conn.prepareStatement(
            "UPDATE HoldHeader SET Subtotal=?, TaxTotal=?, GrandTotal=?, LastAddTime=GETDATE(), Status=0 WHERE HoldID=?"
        ).use { ps ->
            ps.setDouble(1, round2(subtotal))
            ps.setDouble(2, round2(tax))
            ps.setDouble(3, round2(grandTotal))
            ps.setInt(4, holdId)
            ps.executeUpdate()
        }
    }

    private fun syncDeskStatusAndAmount(conn: Connection, holdId: Int, fallbackDeskStatus: Int) {
        val deskInfo = conn.prepareStatement(
            """
            SELECT TOP 1 DeskID, HoldNo, ISNULL(GrandTotal,0) AS GrandTotal, OpenTime
            FROM HoldHeader
            WHERE HoldID=?
            """.trimIndent()
        ).use { ps ->
            ps.setInt(1, holdId)
            val rs = ps.executeQuery()
            if (!rs.next()) {
                return
            }
            // getInt returns 0 for SQL NULL, so wasNull is checked. A hold without a desk returns
            // from the whole function, and use still closes the statement.
            val deskId = rs.getInt("DeskID").takeIf { !rs.wasNull() } ?: return
            Quad(
                deskId,
                rs.getString("HoldNo") ?: "",
                rs.getDouble("GrandTotal"),
                rs.getTimestamp("OpenTime") ?: Timestamp(System.currentTimeMillis())
            )
        }

        val orderAmount = deskInfo.third
        val statusText = when {
            // A zero or negative total always frees the desk (0). The fallback status 2 is kept
            // only while the hold still has a positive amount, and any other fallback value
            // becomes 1.
            orderAmount <= 0.0 -> 0
            fallbackDeskStatus == 2 -> 2
            else -> 1
        }

        // ISNULL keeps the desk's existing OpenTime and writes the hold's time only when the desk
        // has none.
        conn.prepareStatement(
            "UPDATE DeskTable SET Status=?, CurrentHoldID=?, CurrentHoldNo=?, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?"
        ).use { ps ->
            ps.setInt(1, statusText)
            ps.setInt(2, holdId)
            ps.setString(3, deskInfo.second)
            ps.setTimestamp(4, deskInfo.fourth)
            ps.setInt(5, deskInfo.first)
            ps.executeUpdate()
        }
    }

    private fun columnExists(conn: Connection, table: String, column: String): Boolean {
        conn.prepareStatement(
            """
            SELECT COUNT(*)
            FROM INFORMATION_SCHEMA.COLUMNS
            WHERE TABLE_NAME=? AND COLUMN_NAME=?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, table)
            ps.setString(2, column)
            val rs = ps.executeQuery()
            rs.next()
            return rs.getInt(1) > 0
        }
    }

    /**
     * 12.3456 becomes 12.35.
     */
    private fun round2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0
}
