package com.bralavik.ordering.data

class SqlServerHelper {
    private fun updateCartLineQtyExact(holdDetailId: Int, qty: Double) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                data class HeaderRef(val holdId: Int, val unitPrice: Double, val taxRate: Double)
                val head = conn.prepareStatement("SELECT HoldID, UnitPrice, TaxRate, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("菜品不存在")
                    /**
                     * Lines already sent to the kitchen are locked. The error is caught below, so
                     * the transaction rolls back.
                     */
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能修改数量")
                    HeaderRef(rs.getInt("HoldID"), rs.getDouble("UnitPrice"), rs.getDouble("TaxRate"))
                }
                // A quantity of (nearly) zero or less removes the line
                if (qty <= 0.0001) {
                    conn.prepareStatement("DELETE FROM HoldDetail WHERE HoldDetailID=?").use { ps -> ps.setInt(1, holdDetailId); ps.executeUpdate() }
                } else {
                    // Uses the stored unit price, which already includes any condiment amount.
                    val lineTotal = head.unitPrice * qty
                    // Prices include tax, so the subtotal is backed out of the total. Example:
                    // 11.00 × 2 at 10% gives total 22.00, subtotal 20.00, tax 2.00.
                    val lineSub = if (head.taxRate == 0.0) lineTotal else lineTotal / (1 + (head.taxRate / 100.0))
                    val lineTax = lineTotal - lineSub
                    conn.prepareStatement("UPDATE HoldDetail SET Qty=?, LineSubtotal=?, LineTax=?, LineTotal=? WHERE HoldDetailID=?").use { ps ->
                        ps.setDouble(1, qty)
                        ps.setDouble(2, round2(lineSub))
                        ps.setDouble(3, round2(lineTax))
                        ps.setDouble(4, round2(lineTotal))
                        ps.setInt(5, holdDetailId)
                        ps.executeUpdate()
                    }
                }
                // Header totals are recomputed after the line changes and before the desk amount
                // is synced from them. All of this runs in the same transaction.
                refreshHoldHeaderTotals(conn, head.holdId)
                syncDeskStatusAndAmount(conn, head.holdId, 1)
                touchDeskForHallRefresh(conn, head.holdId)
                conn.commit()
            } catch (e: Exception) {
                // Any failure undoes the line change and every header or desk update, then the
                // error is passed on.
                conn.rollback()
                throw e
            } finally {
                // Autocommit is restored whether the commit succeeded or failed.
                conn.autoCommit = true
            }
        }
    }

    fun deleteCartLine(holdDetailId: Int) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                val holdId = conn.prepareStatement("SELECT HoldID, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("菜品不存在")
                    // Kitchen-sent lines cannot be deleted. The error triggers rollback.
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能删除")
                    rs.getInt("HoldID")
                }
                conn.prepareStatement("DELETE FROM HoldDetail WHERE HoldDetailID=?").use { it.setInt(1, holdDetailId); it.executeUpdate() }
                refreshHoldHeaderTotals(conn, holdId)
                syncDeskStatusAndAmount(conn, holdId, 1)
                touchDeskForHallRefresh(conn, holdId)
                conn.commit()
            } catch (e: Exception) {
                conn.rollback(); throw e
            } finally { conn.autoCommit = true }
        }
    }

    fun updateCartLineCondiment(holdDetailId: Int, condimentText: String?, condimentAmount: Double) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                data class HeaderRef(val holdId: Int, val qty: Double, val taxRate: Double)
                val head = conn.prepareStatement("SELECT HoldID, Qty, ISNULL(isprint,0) AS isprint, TaxRate FROM HoldDetail WHERE HoldDetailID=?").use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("菜品不存在")
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能修改做法")
                    HeaderRef(rs.getInt("HoldID"), rs.getDouble("Qty"), rs.getDouble("TaxRate"))
                }
                // The second-price column may be absent from the schema, so the query is chosen to
                // match it.
                val hasUnitPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
                val priceSql = if (hasUnitPrice2)
                    "SELECT a.UnitPrice, ISNULL(z.PriceLevel,1) AS PriceLevel, ISNULL(a.UnitPrice2,0) AS UnitPrice2 FROM HoldDetail d INNER JOIN HoldHeader h ON h.HoldID=d.HoldID INNER JOIN DeskTable t ON t.DeskID=h.DeskID LEFT JOIN Zona z ON z.ZonaID=t.ZonaID INNER JOIN Articulo a ON a.ProductID=d.ProductID WHERE d.HoldDetailID=?"
                else
                    "SELECT a.UnitPrice, ISNULL(z.PriceLevel,1) AS PriceLevel FROM HoldDetail d INNER JOIN HoldHeader h ON h.HoldID=d.HoldID INNER JOIN DeskTable t ON t.DeskID=h.DeskID LEFT JOIN Zona z ON z.ZonaID=t.ZonaID INNER JOIN Articulo a ON a.ProductID=d.ProductID WHERE d.HoldDetailID=?"
                val basePrice = conn.prepareStatement(priceSql).use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("找不到原始菜品价格")
                    // With no zone row, the level falls back to 1, which uses the regular
                    // UnitPrice.
                    val level = rs.getInt("PriceLevel")
                    val p2 = if (hasUnitPrice2) rs.getDouble("UnitPrice2") else 0.0
                    // Zones with price level 2 use the second price when one is set
                    if (level == 2 && p2 > 0.0) p2 else rs.getDouble("UnitPrice")
                }
                // The unit price is rebuilt from the catalog price plus the condiment amount, not
                // from the stored UnitPrice, so repeated condiment edits never stack. Example:
                // base 12.00 + 3.50 gives 15.50.
                val newUnit = round2(basePrice + condimentAmount)
                val qty = head.qty
                val lineTotal = qty * newUnit
                val lineSub = if (head.taxRate == 0.0) lineTotal else lineTotal / (1 + (head.taxRate / 100.0))
                val lineTax = lineTotal - lineSub
                conn.prepareStatement("UPDATE HoldDetail SET CondimentText=?, ItemRemark=?, UnitPrice=?, LineSubtotal=?, LineTax=?, LineTotal=? WHERE HoldDetailID=?").use { ps ->
                    val text = condimentText?.takeIf { it.isNotBlank() }
                    ps.setString(1, text)
                    ps.setString(2, text)
                    ps.setDouble(3, round2(newUnit))
                    ps.setDouble(4, round2(lineSub))
                    ps.setDouble(5, round2(lineTax))
                    ps.setDouble(6, round2(lineTotal))
                    ps.setInt(7, holdDetailId)
                    ps.executeUpdate()
                }
                refreshHoldHeaderTotals(conn, head.holdId)
                syncDeskStatusAndAmount(conn, head.holdId, 1)
                touchDeskForHallRefresh(conn, head.holdId)
                conn.commit()
            } catch (e: Exception) {
                conn.rollback(); throw e
            } finally { conn.autoCommit = true }
        }
    }

}
