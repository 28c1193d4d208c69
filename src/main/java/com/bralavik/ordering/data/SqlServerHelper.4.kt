package com.bralavik.ordering.data

import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.model.Product
import java.sql.Connection

class SqlServerHelper {

    fun addProductToDesk(
        deskId: Int,
        userId: Int,
        camarero: String,
        product: Product,
        condimentText: String?,
        condimentAmount: Double
    ) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                val holdId = ensureHoldForDeskInternal(conn, deskId, userId)
                // Line numbers are per hold and start at 1: no lines gives 1, and a highest
                // OrderNo of 3 gives 4.
                val nextLine = conn.prepareStatement("SELECT ISNULL(MAX(OrderNo),0)+1 FROM HoldDetail WHERE HoldID=?").use { ps ->
                    ps.setInt(1, holdId)
                    ps.executeQuery().run { next(); getInt(1) }
                }
                val unitBase = product.price
                val unit = unitBase + condimentAmount
                val lineTotal = round2(unit)
                // Prices include tax. A total of 12.10 at 10% gives a subtotal of 11.00 and tax of
                // 1.10.
                val lineSubtotal = if (product.tax == 0.0) lineTotal else lineTotal / (1 + product.tax / 100.0)
                val lineTax = lineTotal - lineSubtotal

                conn.prepareStatement(
                    """
                    INSERT INTO HoldDetail(HoldID, OrderNo, ProductID, ProductName, Qty, UnitPrice, DiscountRate, TaxRate, LineSubtotal, LineTax, LineTotal,
                    IsSentToKitchen, IsPrepared, ItemRemark, isprint, ordertime, printer, camarero, ReturnTime, ReqRate, LineaReq, CostPrice, CondimentText)
                    VALUES (?, ?, ?, ?, 1, ?, 0, ?, ?, ?, ?, 0, 0, ?, 0, NULL, ?, ?, NULL, 0, 0, 0, ?)
                    """.trimIndent()
                ).use { ps ->
                    ps.setInt(1, holdId)
                    ps.setInt(2, nextLine)
                    ps.setInt(3, product.productId)
                    ps.setString(4, product.productName)
                    ps.setDouble(5, lineTotal)
                    ps.setDouble(6, product.tax)
                    ps.setDouble(7, round2(lineSubtotal))
                    ps.setDouble(8, round2(lineTax))
                    ps.setDouble(9, round2(lineTotal))
                    // A blank condiment text is stored as NULL. The same value goes to both
                    // ItemRemark and CondimentText.
                    ps.setString(10, condimentText?.takeIf { it.isNotBlank() })
                    // A null printer is stored as an empty string, not NULL.
                    ps.setString(11, product.printer ?: "")
                    // A blank waiter name is stored as NULL.
                    ps.setString(12, camarero.ifBlank { null })
                    ps.setString(13, condimentText?.takeIf { it.isNotBlank() })
                    ps.executeUpdate()
                }

                // These run in the same transaction as the insert, so a failure here also drops
                // the new line.
                refreshHoldHeaderTotals(conn, holdId)
                syncDeskStatusAndAmount(conn, holdId, 1)
                touchDeskForHallRefresh(conn, holdId)
                conn.commit()
            } catch (ex: Exception) {
                // Undo the hold, detail and desk changes together, then rethrow so the caller
                // still sees the failure.
                conn.rollback()
                throw ex
            } finally {
                // Put autocommit back before `use` closes the connection, whether the commit
                // succeeded or not.
                conn.autoCommit = true
            }
        }
    }
    fun addPendingItemToDesk(deskId: Int, userId: Int, camarero: String, item: PendingCartItem) {
        addPendingItemsToDesk(deskId, userId, camarero, listOf(item))
    }

    fun addPendingItemsToDesk(deskId: Int, userId: Int, camarero: String, items: List<PendingCartItem>) {
        // An empty list returns early, before any connection is opened or hold is created.
        if (items.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            try {
                val holdId = ensureHoldForDeskInternal(conn, deskId, userId)
                // The column checks run once per batch, not once per item.
                val hasComboMain = columnExists(conn, "HoldDetail", "IsComboMain")
                val hasComboParent = columnExists(conn, "HoldDetail", "ComboParentDetailID")
                val hasComboGroup = columnExists(conn, "HoldDetail", "ComboGroupName")
                val hasComboExtra = columnExists(conn, "HoldDetail", "ComboExtraPrice")
                // Combo local id -> inserted HoldDetailID, so later items can point at their combo parent.
                val comboParentIds = LinkedHashMap<String, Int>()

                items.forEach { item ->
                    val parentDetailId = item.comboParentLocalId?.let { comboParentIds[it] } ?: 0
                    val detailId = insertPendingHoldDetail(
                        conn,
                        holdId,
                        camarero,
                        item,
                        parentDetailId,
                        hasComboMain,
                        hasComboParent,
                        hasComboGroup,
                        hasComboExtra
                    )
                    // Items with a blank local id cannot be used as combo parents.
                    if (!item.comboLocalId.isNullOrBlank()) comboParentIds[item.comboLocalId] = detailId
                }

                refreshHoldHeaderTotals(conn, holdId)
                syncDeskStatusAndAmount(conn, holdId, 1)
                touchDeskForHallRefresh(conn, holdId)
                conn.commit()
            } catch (ex: Exception) {
                conn.rollback()
                throw ex
            } finally {
                conn.autoCommit = true
            }
        }
    }

    private fun insertPendingHoldDetail(
        conn: Connection,
        holdId: Int,
        camarero: String,
        item: PendingCartItem,
        comboParentDetailId: Int,
        hasComboMain: Boolean,
        hasComboParent: Boolean,
        hasComboGroup: Boolean,
        hasComboExtra: Boolean
    ): Int {
        val nextLine = conn.prepareStatement("SELECT ISNULL(MAX(OrderNo),0)+1 FROM HoldDetail WHERE HoldID=?").use { ps ->
            ps.setInt(1, holdId)
            ps.executeQuery().run { next(); getInt(1) }
        }
        // The unit price is rounded before it is multiplied by qty. For example, 2.50 + 0.333
        // rounds to 2.83, so qty 3 gives 8.49.
        val unit = round2(item.unitPrice + item.condimentAmount)
        val lineTotal = item.qty * unit
        val lineSubtotal = if (item.tax == 0.0) lineTotal else lineTotal / (1 + item.tax / 100.0)
        val lineTax = lineTotal - lineSubtotal
        // Combo columns are only written when the table has them.
        val extraCols = mutableListOf<String>()
        val extraVals = mutableListOf<String>()
        if (hasComboMain) { extraCols += "IsComboMain"; extraVals += "?" }
        if (hasComboParent) { extraCols += "ComboParentDetailID"; extraVals += "?" }
        if (hasComboGroup) { extraCols += "ComboGroupName"; extraVals += "?" }
        if (hasComboExtra) { extraCols += "ComboExtraPrice"; extraVals += "?" }
        val sql = """
            INSERT INTO HoldDetail(HoldID, OrderNo, ProductID, ProductName, Qty, UnitPrice, DiscountRate, TaxRate, LineSubtotal, LineTax, LineTotal,
            IsSentToKitchen, IsPrepared, ItemRemark, isprint, ordertime, printer, camarero, ReturnTime, ReqRate, LineaReq, CostPrice, CondimentText${if (extraCols.isEmpty()) "" else ", " + extraCols.joinToString(", ")})
            VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 0, 0, ?, ?, NULL, ?, ?, NULL, 0, 0, 0, ?${if (extraVals.isEmpty()) "" else ", " + extraVals.joinToString(", ")})
        """.trimIndent()
        // If the driver returns no generated key, the block yields null and the lookup below is
        // used instead.
        return conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
            ps.setInt(1, holdId)
            ps.setInt(2, nextLine)
            ps.setInt(3, item.productId)
            ps.setString(4, item.productName)
            ps.setDouble(5, item.qty)
            ps.setDouble(6, unit)
            ps.setDouble(7, item.tax)
            ps.setDouble(8, round2(lineSubtotal))
            ps.setDouble(9, round2(lineTax))
            ps.setDouble(10, round2(lineTotal))
            ps.setString(11, item.condimentText?.takeIf { it.isNotBlank() })
            // The isprint flag is 1 only for a combo main that has a non-blank local id.
            ps.setInt(12, if (item.isComboMain && !item.comboLocalId.isNullOrBlank()) 1 else 0)
            ps.setString(13, item.printer ?: "")
            ps.setString(14, camarero.ifBlank { null })
            ps.setString(15, item.condimentText?.takeIf { it.isNotBlank() })
            // The extra parameters must be bound in the same order the extra columns were added
            // above.
            var paramIndex = 16
            if (hasComboMain) { ps.setInt(paramIndex++, if (item.isComboMain) 1 else 0) }
            if (hasComboParent) {
                // Any id of 0 or less is stored as NULL rather than as a parent reference.
                if (comboParentDetailId > 0) ps.setInt(paramIndex++, comboParentDetailId) else ps.setNull(paramIndex++, java.sql.Types.INTEGER)
            }
            if (hasComboGroup) ps.setString(paramIndex++, item.comboGroupName?.takeIf { it.isNotBlank() })
            if (hasComboExtra) ps.setDouble(paramIndex++, item.comboExtraPrice)
            ps.executeUpdate()
            ps.generatedKeys.run { if (next()) getInt(1) else null }
        } ?: conn.prepareStatement("SELECT ISNULL(MAX(HoldDetailID),0) FROM HoldDetail WHERE HoldID=?").use { ps ->
            // No generated key returned: take the newest detail id of this hold.
            ps.setInt(1, holdId)
            ps.executeQuery().run { next(); getInt(1) }
        }
    }

}
