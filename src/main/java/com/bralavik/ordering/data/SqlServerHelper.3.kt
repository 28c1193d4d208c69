package com.bralavik.ordering.data

import com.bralavik.ordering.model.ComboGroup
import com.bralavik.ordering.model.ComboOption
import com.bralavik.ordering.model.CondimentItem
import com.bralavik.ordering.model.Product

class SqlServerHelper {

    fun products(categoryId: Int, priceLevel: Int, keyword: String): List<Product> = connection().use { conn ->
        // Optional columns depend on the database schema version
        val hasPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
        // Name2 wins over ProductName2 when both columns exist.
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // Without the column, every product reads as not a combo, yet getInt("IsCombo") still
        // finds a column.
        val isComboSelect = if (columnExists(conn, "Articulo", "IsCombo")) ", ISNULL(IsCombo,0) AS IsCombo" else ", CAST(0 AS int) AS IsCombo"
        // Rows whose UserCode parses as an integer come first, ordered numerically, so "2" sorts
        // before "10". Non-numeric or blank codes follow, ordered as text. ProductID breaks ties.
        conn.prepareStatement(
            """
            SELECT ProductID,
                   ISNULL(UserCode,'') AS UserCode,
                   ISNULL(ProductName,'') AS ProductName,
                   ISNULL(UnitPrice,0) AS UnitPrice
                   ${if (hasPrice2) ", ISNULL(UnitPrice2,0) AS UnitPrice2" else ", CAST(0 AS decimal(18,2)) AS UnitPrice2"}
                   ${when {
                hasName2 -> ", ISNULL(Name2,'') AS Name2"
                hasProductName2 -> ", ISNULL(ProductName2,'') AS Name2"
                else -> ", '' AS Name2"
            }},
                   ISNULL(Tax,0) AS Tax,
                   ISNULL(CategoryID,0) AS CategoryID,
                   Image
                   , CASE WHEN PrintGroupID IS NULL THEN '' ELSE CONVERT(nvarchar(50), PrintGroupID) END AS PrintGroupID,
                   ISNULL(RequireRemark,0) AS RequireRemark
                   $isComboSelect
            FROM Articulo
            WHERE CategoryID = ?
            ORDER BY
                CASE WHEN TRY_CONVERT(int, NULLIF(LTRIM(RTRIM(UserCode)), '')) IS NULL THEN 1 ELSE 0 END,
                TRY_CONVERT(int, NULLIF(LTRIM(RTRIM(UserCode)), '')),
                LTRIM(RTRIM(UserCode)),
                ProductID
        """.trimIndent()
        ).use { ps ->
            ps.setInt(1, categoryId)
            val rs = ps.executeQuery()
            val result = mutableListOf<Product>()
            val q = keyword.trim()
            while (rs.next()) {
                val code = rs.getString("UserCode").orEmpty()
                val name = rs.getString("ProductName").orEmpty()
                // Blank secondary names become null, so the filter and Product treat them as
                // absent.
                val name2 = rs.getString("Name2")?.takeIf { it.isNotBlank() }
                // The keyword filter runs in memory after the whole category is read. A blank
                // keyword keeps every row. Otherwise a row stays if its code, name or Name2
                // contains the keyword, ignoring case.
                if (q.isNotBlank() && !code.contains(q, ignoreCase = true) && !name.contains(q, ignoreCase = true) && (name2 == null || !name2.contains(q, ignoreCase = true))) continue
                val price1 = rs.getDouble("UnitPrice")
                val price2 = rs.getDouble("UnitPrice2")
                // Level 2 uses UnitPrice2 only when it is positive and falls back to UnitPrice
                // otherwise. For example, UnitPrice 5.0 with UnitPrice2 0 (null, or the column
                // absent) gives 5.0.
                val price = if (priceLevel == 2 && price2 > 0.0) price2 else price1
                result += Product(rs.getInt("ProductID"), code, name, name2, price, rs.getDouble("Tax"), rs.getInt("CategoryID"), rs.getString("PrintGroupID")?.takeIf { it.isNotBlank() }, rs.getInt("RequireRemark") == 1, rs.getBytes("Image"), rs.getInt("IsCombo") == 1)
            }
            result
        }
    }

    /**
     * Disabled groups are skipped and a null Enabled counts as enabled. Missing MinSelect and
     * MaxSelect default to 1.
     */
    fun comboGroups(comboProductId: Int): List<ComboGroup> = connection().use { conn ->
        conn.prepareStatement(
            """SELECT ID, ComboProductID, ISNULL(GroupName,'') AS GroupName,
       ISNULL(MinSelect,1) AS MinSelect, ISNULL(MaxSelect,1) AS MaxSelect, ISNULL(SortNo,0) AS SortNo
FROM ComboGroup
WHERE ComboProductID=? AND ISNULL(Enabled,1)=1
ORDER BY ISNULL(SortNo,0), ID"""
        ).use { ps ->
            ps.setInt(1, comboProductId)
            val rs = ps.executeQuery()
            val result = mutableListOf<ComboGroup>()
            while (rs.next()) {
                result += ComboGroup(
                    rs.getInt("ID"),
                    rs.getInt("ComboProductID"),
                    rs.getString("GroupName").orEmpty(),
                    rs.getInt("MinSelect"),
                    rs.getInt("MaxSelect"),
                    rs.getInt("SortNo")
                )
            }
            result
        }
    }

    fun comboOptions(comboProductId: Int, priceLevel: Int): Map<Int, List<ComboOption>> = connection().use { conn ->
        val hasPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // Inner joins drop items whose group or product row is missing. A null Enabled counts as
        // enabled for both group and item.
        conn.prepareStatement(
            """
            SELECT CI.ID AS ComboItemID, CI.ComboGroupID, ISNULL(CI.ExtraPrice,0) AS ExtraPrice, ISNULL(CI.SortNo,0) AS ItemSort,
                   A.ProductID, ISNULL(A.UserCode,'') AS UserCode, ISNULL(A.ProductName,'') AS ProductName,
                   ISNULL(A.UnitPrice,0) AS UnitPrice ${if (hasPrice2) ", ISNULL(A.UnitPrice2,0) AS UnitPrice2" else ", CAST(0 AS decimal(18,2)) AS UnitPrice2"} ${when {
                hasName2 -> ", ISNULL(A.Name2,'') AS Name2"
                hasProductName2 -> ", ISNULL(A.ProductName2,'') AS Name2"
                else -> ", '' AS Name2"
            }},
                   ISNULL(A.Tax,0) AS Tax, ISNULL(A.CategoryID,0) AS CategoryID, A.Image , CASE WHEN A.PrintGroupID IS NULL THEN '' ELSE CONVERT(nvarchar(50), A.PrintGroupID) END AS PrintGroupID,
                   ISNULL(A.RequireRemark,0) AS RequireRemark
            FROM ComboItem CI
            INNER JOIN ComboGroup CG ON CG.ID=CI.ComboGroupID
            INNER JOIN Articulo A ON A.ProductID=CI.ProductID
            WHERE CG.ComboProductID=? AND ISNULL(CG.Enabled,1)=1 AND ISNULL(CI.Enabled,1)=1
            ORDER BY CI.ComboGroupID, ISNULL(CI.SortNo,0), CI.ID
        """.trimIndent()
        ).use { ps ->
            ps.setInt(1, comboProductId)
            val rs = ps.executeQuery()
            // The linked map keeps groups in ComboGroupID order from the query. A group with no
            // enabled items gets no key.
            val result = linkedMapOf<Int, MutableList<ComboOption>>()
            while (rs.next()) {
                val price1 = rs.getDouble("UnitPrice")
                val price2 = rs.getDouble("UnitPrice2")
                val price = if (priceLevel == 2 && price2 > 0.0) price2 else price1
                val prod = Product(rs.getInt("ProductID"), rs.getString("UserCode").orEmpty(), rs.getString("ProductName").orEmpty(), rs.getString("Name2")?.takeIf { it.isNotBlank() }, price, rs.getDouble("Tax"), rs.getInt("CategoryID"), rs.getString("PrintGroupID")?.takeIf { it.isNotBlank() }, rs.getInt("RequireRemark") == 1, rs.getBytes("Image"))
                val groupId = rs.getInt("ComboGroupID")
                result.getOrPut(groupId) { mutableListOf() }.add(ComboOption(rs.getInt("ComboItemID"), groupId, prod, rs.getDouble("ExtraPrice"), rs.getInt("ItemSort")))
            }
            result
        }
    }

    fun condiments(): List<CondimentItem> = connection().use { conn ->
        conn.createStatement().use { st ->
            val rs = st.executeQuery("SELECT i.ItemID, i.CategoryID, c.Name AS CategoryName, i.Name, i.Amount\nFROM CondimentItem i\nINNER JOIN CondimentCategory c ON c.CategoryID=i.CategoryID\nORDER BY c.Sort, c.CategoryID, i.Sort, i.ItemID")
            val result = mutableListOf<CondimentItem>()
            while (rs.next()) {
                result += CondimentItem(
                    rs.getInt("ItemID"),
                    rs.getInt("CategoryID"),
                    rs.getString("CategoryName").orEmpty(),
                    rs.getString("Name").orEmpty(),
                    rs.getDouble("Amount")
                )
            }
            result
        }
    }

    /**
     * The hold lookup or creation runs in one transaction. Any Exception rolls it back and is
     * rethrown. autoCommit is restored before use closes the connection.
     */
    fun ensureHoldForDesk(deskId: Int, userId: Int): Int = connection().use { conn ->
        conn.autoCommit = false
        try {
            val holdId = ensureHoldForDeskInternal(conn, deskId, userId)
            conn.commit()
            holdId
        } catch (ex: Exception) {
            conn.rollback()
            throw ex
        } finally {
            conn.autoCommit = true
        }
    }

}
