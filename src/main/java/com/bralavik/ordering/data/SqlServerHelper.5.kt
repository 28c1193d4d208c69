package com.bralavik.ordering.data

import com.bralavik.ordering.model.CartLine

class SqlServerHelper {



    /**
     * Hold lookup: DeskTable.CurrentHoldID is used when above 0. Otherwise the newest HoldHeader
     * with Status 0 (or null) is used.
     */
    fun cartByDesk(deskId: Int): List<CartLine> = connection().use { conn ->
        val holdId = conn.prepareStatement("SELECT TOP 1 ISNULL(CurrentHoldID,0) AS CurrentHoldID FROM DeskTable WHERE DeskID=?").use { ps ->
            ps.setInt(1, deskId)
            ps.executeQuery().let { rs -> if (rs.next()) rs.getInt("CurrentHoldID") else 0 }
        }.let { current ->
            if (current > 0) return@let current
            // No current hold on the desk: fall back to its latest open hold
            conn.prepareStatement("SELECT TOP 1 HoldID FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC").use { ps ->
                ps.setInt(1, deskId)
                // This return leaves cartByDesk itself because use is inline, and the statements
                // are still closed first. A desk with no current and no open hold yields an empty
                // cart.
                ps.executeQuery().let { rs -> if (rs.next()) rs.getInt("HoldID") else return emptyList() }
            }
        }
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // Name2 wins over ProductName2. With neither column present the empty literal is selected,
        // and it becomes null through takeIf below.
        val name2Expr = when {
            hasName2 -> "ISNULL(A.Name2,'')"
            hasProductName2 -> "ISNULL(A.ProductName2,'')"
            else -> "''"
        }
        // Style 108 gives hh:mi:ss, and varchar(5) cuts it to HH:mm. Returned lines are excluded,
        // and the newest line comes first.
        val sql = """
            SELECT D.HoldDetailID, D.HoldID, D.ProductName,
                   $name2Expr AS ProductName2,
                   D.Qty, D.UnitPrice, D.LineTotal,
                   ISNULL(D.TaxRate,0) AS TaxRate,
                   ISNULL(D.isprint,0) AS isprint,
                   ISNULL(D.CondimentText,'') AS CondimentText,
                   ISNULL(D.ItemRemark,'') AS ItemRemark,
                   ISNULL(D.camarero,'') AS camarero,
                   ISNULL(CONVERT(varchar(5), D.ordertime, 108),'') AS ordertime_text,
                   A.Image AS Image
            FROM HoldDetail D
            LEFT JOIN Articulo A ON A.ProductID = D.ProductID
            WHERE D.HoldID=? AND D.ReturnTime IS NULL
            ORDER BY D.HoldDetailID DESC
        """.trimIndent()
        val rows = mutableListOf<CartLine>()
        conn.prepareStatement(sql).use { ps ->
            ps.setInt(1, holdId)
            ps.executeQuery().let { rs ->
                while (rs.next()) {
                    rows += CartLine(
                        holdDetailId = rs.getInt("HoldDetailID"),
                        holdId = rs.getInt("HoldID"),
                        productName = rs.getString("ProductName"),
                        productName2 = rs.getString("ProductName2")?.takeIf { it.isNotBlank() },
                        qty = rs.getDouble("Qty"),
                        unitPrice = rs.getDouble("UnitPrice"),
                        lineTotal = rs.getDouble("LineTotal"),
                        taxRate = rs.getDouble("TaxRate"),
                        isPrint = rs.getInt("isprint") == 1,
                        condimentText = rs.getString("CondimentText"),
                        itemRemark = rs.getString("ItemRemark"),
                        camarero = rs.getString("camarero"),
                        orderTime = rs.getString("ordertime_text"),
                        image = rs.getBytes("Image")
                    )
                }
            }
        }
        rows
    }

    /**
     * Unlike cartByDesk, a missing desk row or no open hold throws here instead of returning
     * empty.
     */
    fun sendKitchen(deskId: Int, camarero: String) = connection().use { conn ->
        conn.autoCommit = false
        try {
            val holdId = conn.prepareStatement("SELECT TOP 1 ISNULL(CurrentHoldID,0) FROM DeskTable WHERE DeskID=?").use { ps ->
                ps.setInt(1, deskId)
                ps.executeQuery().let { rs -> if (rs.next()) rs.getInt(1) else error("找不到桌台") }
            }.let { current ->
                if (current > 0) return@let current
                conn.prepareStatement("SELECT TOP 1 HoldID FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC").use { ps ->
                    ps.setInt(1, deskId)
                    ps.executeQuery().let { rs -> if (rs.next()) rs.getInt(1) else error("当前桌台没有挂单") }
                }
            }
            // Only lines that are not returned and not yet printed are touched. An existing
            // ordertime is kept, so the first order time survives resending.
            conn.prepareStatement("""
                UPDATE HoldDetail
                SET IsSentToKitchen=0,
                    ordertime=ISNULL(ordertime, GETDATE()),
                    camarero = ?
                WHERE HoldID=? AND ReturnTime IS NULL AND ISNULL(isprint,0)=0
            """.trimIndent()).use { ps ->
                ps.setString(1, camarero)
                ps.setInt(2, holdId)
                // Throwing here rolls back the whole send when nothing is pending.
                if (ps.executeUpdate() <= 0) error("当前没有未送厨菜品")
            }
            queueKitchenPrintTasks(conn, holdId, camarero)
            // Totals are recomputed before the header and desk are updated, so the desk amount
            // reflects the new totals.
            refreshHoldHeaderTotals(conn, holdId)
            conn.prepareStatement("UPDATE HoldHeader SET LastAddTime=GETDATE(), OrderStatus=0 WHERE HoldID=?").use { ps ->
                ps.setInt(1, holdId)
                ps.executeUpdate()
            }
            syncDeskStatusAndAmount(conn, holdId, 1)
            touchDeskForHallRefresh(conn, holdId)
            conn.commit()
        } catch (e: Exception) {
            // Rollback runs before rethrow. The finally block restores auto-commit before use
            // closes the connection.
            conn.rollback(); throw e
        } finally {
            conn.autoCommit = true
        }
    }

    fun increaseCartLine(holdDetailId: Int) = updateCartLineQtyDelta(holdDetailId, 1.0)
    fun decreaseCartLine(holdDetailId: Int) = updateCartLineQtyDelta(holdDetailId, -1.0)

    fun setCartLineQty(holdDetailId: Int, qty: Double) = updateCartLineQtyExact(holdDetailId, qty)

    private fun updateCartLineQtyDelta(holdDetailId: Int, delta: Double) = connection().use { conn ->
        conn.autoCommit = false
        try {
            val (holdId, newQty, priceAndTax) = conn.prepareStatement("SELECT HoldID, Qty, UnitPrice, TaxRate, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { stmt ->
                stmt.setInt(1, holdDetailId)
                stmt.executeQuery().let { rs ->
                    if (!rs.next()) error("菜品不存在")
                    // Printed lines are locked, so both increase and decrease fail on them.
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能修改数量")
                    Triple(rs.getInt("HoldID"), rs.getDouble("Qty") + delta, Pair(rs.getDouble("UnitPrice"), rs.getDouble("TaxRate")))
                }
            }
            val (price, taxRate) = priceAndTax
            // The 0.0001 tolerance absorbs double residue. Decreasing a line with quantity 1
            // deletes it instead of storing 0.
            if (newQty <= 0.0001) {
                conn.prepareStatement("DELETE FROM HoldDetail WHERE HoldDetailID=?").use { it.setInt(1, holdDetailId); it.executeUpdate() }
            } else {
                // Unit price includes tax; split the line total into subtotal and tax
                val lineTotal = price * newQty
                // The price includes tax. For example, price 11.0, qty 2 and taxRate 10 give total
                // 22.00, subtotal 20.00 and tax 2.00. Each value is rounded separately, so
                // subtotal plus tax can differ from the total by 0.01.
                val subtotal = if (taxRate == 0.0) lineTotal else lineTotal / (1 + taxRate / 100.0)
                val lineTax = lineTotal - subtotal
                conn.prepareStatement("UPDATE HoldDetail SET Qty=?, LineSubtotal=?, LineTax=?, LineTotal=? WHERE HoldDetailID=?").use { ps ->
                    ps.setDouble(1, newQty)
                    ps.setDouble(2, round2(subtotal))
                    ps.setDouble(3, round2(lineTax))
                    ps.setDouble(4, round2(lineTotal))
                    ps.setInt(5, holdDetailId)
                    ps.executeUpdate()
                }
            }
            // This also runs after a delete, so header totals drop the removed line.
            refreshHoldHeaderTotals(conn, holdId)
            syncDeskStatusAndAmount(conn, holdId, 1)
            touchDeskForHallRefresh(conn, holdId)
            conn.commit()
        } catch (e: Exception) {
            conn.rollback(); throw e
        } finally {
            conn.autoCommit = true
        }
    }

}
