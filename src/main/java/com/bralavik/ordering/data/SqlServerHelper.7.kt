package com.bralavik.ordering.data

import java.sql.Connection
import java.sql.Statement
import java.sql.Timestamp
import java.sql.Types
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SqlServerHelper {

    // Reuses the desk's open hold if there is one, otherwise opens a new hold for the desk.
    private fun ensureHoldForDeskInternal(conn: Connection, deskId: Int, userId: Int): Int {
        val now = Timestamp(System.currentTimeMillis())
        // Only holds with Status NULL or 0 count as open. If several are open, the newest HoldID
        // wins and the others are left untouched.
        conn.prepareStatement("SELECT TOP 1 h.HoldID, h.HoldNo\nFROM HoldHeader h\nWHERE h.DeskID=? AND ISNULL(h.Status,0)=0\nORDER BY h.HoldID DESC").use { ps ->
            ps.setInt(1, deskId)
            val rs = ps.executeQuery()
            if (rs.next()) {
                val holdId = rs.getInt("HoldID")
                val holdNo = rs.getString("HoldNo") ?: ""
                // A desk already in status 2 keeps it, and any other desk becomes 1. OpenTime is
                // filled only when it is still NULL, so an earlier open time survives.
                conn.prepareStatement("UPDATE DeskTable SET CurrentHoldID=?, CurrentHoldNo=?, Status=CASE WHEN ISNULL(Status,0)=2 THEN 2 ELSE 1 END, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?").use { up ->
                    up.setInt(1, holdId)
                    up.setString(2, holdNo)
                    up.setTimestamp(3, now)
                    up.setInt(4, deskId)
                    up.executeUpdate()
                }
                // Reusing a hold reassigns it to the calling user and moves LastAddTime, so the
                // last user to touch the desk owns the hold.
                conn.prepareStatement("UPDATE HoldHeader SET UserID=?, DeskID=?, OpenTime=ISNULL(OpenTime,?), LastAddTime=GETDATE() WHERE HoldID=?").use { up ->
                    up.setInt(1, userId)
                    up.setInt(2, deskId)
                    up.setTimestamp(3, now)
                    up.setInt(4, holdId)
                    up.executeUpdate()
                }
                return holdId
            }
        }

        conn.prepareStatement("SELECT DeskNo, ZonaID, ZonaName, GuestCount, OpenTime FROM DeskTable WHERE DeskID=?").use { ps ->
            ps.setInt(1, deskId)
            val rs = ps.executeQuery()
            // require throws IllegalArgumentException when the desk row does not exist, so no hold
            // is created.
            require(rs.next()) { "找不到桌台" }
            val deskNo = rs.getString("DeskNo") ?: ""
            // getInt returns 0 for SQL NULL, so wasNull is what tells a missing zone from zone 0;
            // a NULL zone is written back as NULL below.
            val zonaId: Int? = rs.getInt("ZonaID").takeIf { !rs.wasNull() }
            val zonaName = rs.getString("ZonaName")
            val guestCount = rs.getInt("GuestCount")
            // The hold inherits the desk's existing OpenTime, so a desk opened earlier keeps its
            // original start.
            val openTime = rs.getTimestamp("OpenTime") ?: now
            // HoldNo has one-second resolution, so two holds opened in the same second get the
            // same number, for example H20240101120000.
            val holdNo = "H" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            conn.prepareStatement(
                "INSERT INTO HoldHeader(HoldNo, StoreID, UserID, HoldDateTime, Subtotal, DiscountRate, DiscountAmount, TaxTotal, GrandTotal,\nStatus, Remark, ClientID, DeskID, DeskName, ZonaID, ZonaName, GuestCount, OpenTime, LastAddTime, OrderStatus)\nVALUES (?, NULL, ?, GETDATE(), 0, 0, 0, 0, 0, 0, NULL, NULL, ?, ?, ?, ?, ?, ?, GETDATE(), 0)",
                Statement.RETURN_GENERATED_KEYS
            ).use { ins ->
                ins.setString(1, holdNo)
                ins.setInt(2, userId)
                ins.setInt(3, deskId)
                ins.setString(4, deskNo)
                if (zonaId == null) ins.setNull(5, Types.INTEGER) else ins.setInt(5, zonaId)
                ins.setString(6, zonaName)
                ins.setInt(7, guestCount)
                ins.setTimestamp(8, openTime)
                ins.executeUpdate()
                val keys = ins.generatedKeys
                keys.next()
                val newHoldId = keys.getInt(1)
                // Unlike the reuse path, a new hold always sets desk Status to 1, replacing a
                // status of 2.
                conn.prepareStatement("UPDATE DeskTable SET CurrentHoldID=?, CurrentHoldNo=?, Status=1, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?").use { up ->
                    up.setInt(1, newHoldId)
                    up.setString(2, holdNo)
                    up.setTimestamp(3, now)
                    up.setInt(4, deskId)
                    up.executeUpdate()
                }
                return newHoldId
            }
        }
    }

    private fun touchDeskForHallRefresh(conn: Connection, holdId: Int) {
        // This points the desk at the hold's HoldID and HoldNo and bumps UpdateTime. An existing
        // desk OpenTime is kept. A hold with no matching desk updates nothing.
        conn.prepareStatement("UPDATE d\nSET d.UpdateTime = GETDATE(),\n    d.OpenTime = ISNULL(d.OpenTime, h.OpenTime),\n    d.CurrentHoldID = h.HoldID,\n    d.CurrentHoldNo = h.HoldNo\nFROM DeskTable d\nINNER JOIN HoldHeader h ON h.DeskID = d.DeskID\nWHERE h.HoldID=?").use { ps ->
            ps.setInt(1, holdId)
            ps.executeUpdate()
        }
    }

    // Builds one kitchen print task per print group for the hold's unprinted items, then marks those items printed.
    private fun queueKitchenPrintTasks(conn: Connection, holdId: Int, userName: String) {
        data class PrintRow(
            val holdDetailId: Int,
            val productId: Int,
            val orderNo: Int,
            val qty: Double,
            val printGroupId: Int,
            val groupName: String,
            val orderTime: Timestamp?,
            val userCode: String,
            val productName: String,
            val productName2: String,
            val remark: String,
            val deskName: String,
            val zonaName: String
        )

        data class PrintTarget(
            val id: Int,
            val printerName: String,
            val copies: Int,
            val paperType: Int,
            val printMode: Int
        )

        ensurePrintGroupPrinterColumns(conn)
        // Name2 is preferred over ProductName2. If Articulo has neither column, productName2 is an
        // empty string.
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // The INNER JOIN on PrintGroup drops items whose printer value matches no group. Returned
        // items, items without a product and items already printed are excluded. Ordering by
        // OrderNo then HoldDetailID fixes the item order inside each task.
        val sql = """
            SELECT
                D.HoldDetailID,
                D.ProductID,
                D.HoldID,
                D.OrderNo,
                ISNULL(D.ProductName,'') AS ProductName,
                ${if (hasName2) "ISNULL(A.Name2,'')" else if (hasProductName2) "ISNULL(A.ProductName2,'')" else "''"} AS ProductName2,
                ISNULL(D.Qty,0) AS Qty,
                CONVERT(int, D.printer) AS PrintGroupID,
                ISNULL(PG.GroupName,'') AS GroupName,
                D.ordertime,
                ISNULL(A.UserCode,'') AS UserCode,
                ISNULL(D.ItemRemark,'') AS ItemRemark,
                ISNULL(H.DeskName,'') AS DeskName,
                ISNULL(H.ZonaName,'') AS ZonaName
            FROM HoldDetail D
            INNER JOIN HoldHeader H ON H.HoldID = D.HoldID
            LEFT JOIN Articulo A ON A.ProductID = D.ProductID
            INNER JOIN PrintGroup PG ON PG.PrintGroupID = CONVERT(int, D.printer)
            WHERE D.HoldID = ?
              AND ISNULL(D.isprint,0) = 0
              AND ISNULL(D.ProductID,0) > 0
              AND ISNULL(D.printer,'') <> ''
              AND D.ReturnTime IS NULL
            ORDER BY D.OrderNo, D.HoldDetailID
        """.trimIndent()

        val rows = mutableListOf<PrintRow>()
        conn.prepareStatement(sql).use { ps ->
            ps.setInt(1, holdId)
            val rs = ps.executeQuery()
            while (rs.next()) {
                rows.add(PrintRow(
                    holdDetailId = rs.getInt("HoldDetailID"),
                    productId = rs.getInt("ProductID"),
                    orderNo = rs.getInt("OrderNo"),
                    qty = rs.getDouble("Qty"),
                    printGroupId = rs.getInt("PrintGroupID"),
                    groupName = rs.getString("GroupName") ?: "",
                    orderTime = rs.getTimestamp("ordertime"),
                    userCode = rs.getString("UserCode") ?: "",
                    productName = rs.getString("ProductName") ?: "",
                    productName2 = rs.getString("ProductName2") ?: "",
                    remark = rs.getString("ItemRemark") ?: "",
                    deskName = rs.getString("DeskName") ?: "",
                    zonaName = rs.getString("ZonaName") ?: ""
                ))
            }
        }
        if (rows.isEmpty()) return

        val groupIds = rows.map { it.printGroupId }.distinct()
        val targetsByGroup = LinkedHashMap<Int, MutableList<PrintTarget>>()
        if (groupIds.isNotEmpty()) {
            // One placeholder per distinct group, so three groups give "?,?,?". The list is never
            // empty because rows is non-empty.
            val marks = groupIds.joinToString(",") { "?" }
            // Invalid settings are normalised here. Copies of 0 or less become 1, PaperType
            // outside 40/80/210 becomes 80, and PrintMode outside 1/2 becomes 1. Printers with an
            // empty name are skipped.
            conn.prepareStatement("""
                SELECT
                    ID,
                    PrintGroupID,
                    ISNULL(PrinterName,'') AS PrinterName,
                    CASE WHEN ISNULL(Copies,0) <= 0 THEN 1 ELSE Copies END AS Copies,
                    CASE WHEN ISNULL(PaperType,80) IN (40,80,210) THEN ISNULL(PaperType,80) ELSE 80 END AS PaperType,
                    CASE WHEN ISNULL(PrintMode,1) IN (1,2) THEN ISNULL(PrintMode,1) ELSE 1 END AS PrintMode
                FROM PrintGroupPrinter
                WHERE PrintGroupID IN ($marks)
                  AND ISNULL(PrinterName,'') <> ''
                ORDER BY PrintGroupID, ID
            """.trimIndent()).use { ps ->
                groupIds.forEachIndexed { index, groupId -> ps.setInt(index + 1, groupId) }
                val rs = ps.executeQuery()
                while (rs.next()) {
                    targetsByGroup.getOrPut(rs.getInt("PrintGroupID")) { mutableListOf() }.add(PrintTarget(
                        id = rs.getInt("ID"),
                        printerName = rs.getString("PrinterName") ?: "",
                        copies = rs.getInt("Copies"),
                        paperType = rs.getInt("PaperType"),
                        printMode = rs.getInt("PrintMode")
                    ))
                }
            }
        }

        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // One order time is shared by every task: the first non-null ordertime in query order, or
        // the current time if all are null.
        val orderTimeText = fmt.format(rows.firstOrNull { it.orderTime != null }?.orderTime ?: Timestamp(System.currentTimeMillis()))

        // groupBy keeps first-appearance order, so tasks are inserted in the order each group's
        // first item was ordered.
        for ((groupId, groupRows) in rows.groupBy { it.printGroupId }) {
            if (groupRows.isEmpty()) continue
            val first = groupRows.first()
            val targets = targetsByGroup[groupId] ?: emptyList()
            if (targets.isNotEmpty()) {
                // The JSON is built by hand. Every string goes through jsonEscape, while ids and
                // counts are appended as raw numbers.
                val sb = StringBuilder("{\"taskType\":\"kitchen\",\"sourceType\":\"hold\",\"holdId\":")
                sb.append(holdId).append(",\"salesId\":0,\"printGroupId\":")
                sb.append(groupId).append(",\"groupName\":\"")
                sb.append(jsonEscape(first.groupName)).append("\",\"printers\":[")
                targets.forEachIndexed { i, t ->
                    if (i > 0) sb.append(',')
                    sb.append("{\"id\":")
                    sb.append(t.id).append(",\"printerName\":\"")
                    sb.append(jsonEscape(t.printerName)).append("\",\"copies\":")
                    sb.append(if (t.copies <= 0) 1 else t.copies).append(",\"paperType\":")
                    sb.append(t.paperType).append(",\"printMode\":")
                    sb.append(t.printMode)
                    sb.append('}')
                }
                sb.append("],\"userName\":\"")
                sb.append(jsonEscape(userName)).append("\",\"deskName\":\"")
                sb.append(jsonEscape(first.deskName)).append("\",\"zonaName\":\"")
                sb.append(jsonEscape(first.zonaName)).append("\",\"orderTime\":\"")
                sb.append(jsonEscape(orderTimeText)).append("\",\"items\":[")
                groupRows.forEachIndexed { i, r ->
                    if (i > 0) sb.append(',')
                    sb.append("{\"detailId\":")
                    sb.append(r.holdDetailId).append(",\"orderNo\":")
                    sb.append(r.orderNo).append(",\"productId\":")
                    sb.append(r.productId).append(",\"qty\":")
                    sb.append(formatQtyForJson(r.qty)).append(",\"userCode\":\"")
                    sb.append(jsonEscape(r.userCode)).append("\",\"productName\":\"")
                    sb.append(jsonEscape(r.productName)).append("\",\"productName2\":\"")
                    sb.append(jsonEscape(r.productName2)).append("\",\"remark\":\"")
                    sb.append(jsonEscape(r.remark)).append("\"}")
                }
                val json = sb.append("]}").toString()
                // Exactly one Printtask row is written per print group that has at least one
                // printer.
                conn.prepareStatement("INSERT INTO Printtask (Data) VALUES (?)").use { ps ->
                    ps.setString(1, json)
                    ps.executeUpdate()
                }
            }
            // Items of a group with no configured printer are still flagged isprint=1 here, so
            // they never produce a task later, even after a printer is added.
            conn.prepareStatement("UPDATE HoldDetail SET isprint=1 WHERE HoldDetailID=?").use { ps ->
                for (r in groupRows) {
                    ps.setInt(1, r.holdDetailId)
                    ps.addBatch()
                }
                ps.executeBatch()
            }
        }
    }
}
