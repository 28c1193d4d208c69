/*
 * Reads restaurant data from a SQL Server database through the jTDS driver and writes the open
 * orders, called holds, that belong to desks. Every public method opens its own connection with
 * connection() and closes it through use. Each write switches autocommit off, runs its steps, then
 * commits, or rolls back and rethrows, and always turns autocommit back on. Any change to a hold's
 * lines runs in the same order: get or create the hold, change HoldDetail, recompute the header
 * totals with refreshHoldHeaderTotals, copy the result to the desk with syncDeskStatusAndAmount,
 * then touchDeskForHallRefresh. Columns that only some schemas have are probed with columnExists,
 * and the SQL text is built to match. sendKitchen also turns unprinted lines into JSON kitchen
 * print tasks.
 */
package com.bralavik.ordering.data

import com.bralavik.ordering.model.CartLine
import com.bralavik.ordering.model.Category
import com.bralavik.ordering.model.ComboGroup
import com.bralavik.ordering.model.ComboOption
import com.bralavik.ordering.model.CondimentItem
import com.bralavik.ordering.model.DbConfig
import com.bralavik.ordering.model.Desk
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.model.Product
import com.bralavik.ordering.model.User
import com.bralavik.ordering.model.Zone
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement
import java.sql.Timestamp
import java.sql.Types
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.sourceforge.jtds.jdbc.Driver

/**
 * Keeps only the DbConfig between calls; no connection is held, so each method call opens a new
 * connection and closes it.
 */
class SqlServerHelper(private val config: DbConfig) {
    init {
        // Loading the jTDS Driver class registers it with DriverManager, which lets getConnection
        // resolve the jdbc:jtds URLs built below.
        Class.forName(Driver::class.java.name)
    }

    private fun connection(): Connection {
        val raw = config.host.trim()
        val separator = when {
            raw.contains(",") -> ","
            raw.contains(":") -> ":"
            else -> ""
        }
        val host: String
        val port: Int
        if (separator.isEmpty()) {
            host = raw
            port = 1433
        } else {
            // limit = 2 keeps everything after the first separator as the port text, so "h,1,2"
            // yields "1,2", which fails toIntOrNull and falls back to 1433.
            val parts = raw.split(separator, limit = 2)
            host = parts[0].trim()
            port = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1433
        }
        // The connection string sets 8-second login and socket timeouts and UTF-8 charset on the
        // database named in the config.
        val url = "jdbc:jtds:sqlserver://$host:$port/${config.database};useLOBs=false;loginTimeout=8;socketTimeout=8;charset=UTF-8"
        return DriverManager.getConnection(url, config.user, config.password)
    }

    /**
     * Uses the first of four candidate columns that exists in ShopInfo. It returns "BRALAVIK" when
     * none exists, when the table has no row, or when the stored value is blank.
     */
    fun shopName(): String {
        return connection().use { c ->
            val column = listOf("ShopName", "StoreName", "CompanyName", "Name").firstOrNull { columnExists(c, "ShopInfo", it) }
            // return@use leaves only the use lambda with the fallback name, so the connection is
            // still closed.
            if (column == null) return@use "BRALAVIK"
            c.createStatement().use { st ->
                val rs = st.executeQuery("SELECT TOP 1 ISNULL($column,'') FROM ShopInfo")
                if (rs.next()) rs.getString(1)?.takeIf { it.isNotBlank() } ?: "BRALAVIK" else "BRALAVIK"
            }
        }
    }

    /**
     * Builds one SELECT with a fixed alias for every field. A missing column becomes an
     * empty-string literal under the same alias, so the reads below work on any schema. Post code,
     * city and province are merged into address2, and phone and email into contact.
     */
    fun shopHeaderInfo(): ShopHeaderInfo {
        return connection().use { c ->
            val shopColumn = firstExisting(c, "ShopName", "StoreName", "CompanyName", "Name")
            val shop2Column = firstExisting(c, "ShopName2", "StoreName2", "Name2")
            val cifColumn = firstExisting(c, "CIF", "NIF")
            val addressColumn = firstExisting(c, "Address", "Direccion", "Domicilio")
            val postColumn = firstExisting(c, "PostCode", "CodigoPostal", "CP")
            val cityColumn = firstExisting(c, "City", "Poblacion")
            val provinceColumn = firstExisting(c, "Province", "Provincia")
            val phoneColumn = firstExisting(c, "Phone", "Telefono")
            val emailColumn = firstExisting(c, "Email", "Correo")
            val footerColumn = firstExisting(c, "FooterQuotation")
            val logoColumn = firstExisting(c, "Logo")

            // Each add call appends "ISNULL(col,'') AS alias" when the column was found and "'' AS
            // alias" when it was not, keeping the alias list fixed.
            val selects = mutableListOf<String>()
            fun add(alias: String, column: String?) {
                if (column != null && column.isNotBlank()) selects.add("ISNULL($column,'') AS $alias") else selects.add("'' AS $alias")
            }

            add("shop_name", shopColumn)
            add("shop_name2", shop2Column)
            add("cif", cifColumn)
            add("address", addressColumn)
            add("post_code", postColumn)
            add("city", cityColumn)
            add("province", provinceColumn)
            add("phone", phoneColumn)
            add("email", emailColumn)
            add("footer_quotation", footerColumn)
            // The logo has no string fallback. A missing column becomes a typed NULL varbinary, so
            // getBytes returns null rather than failing on a string.
            if (logoColumn != null && logoColumn.isNotBlank()) selects.add("$logoColumn AS logo") else selects.add("CAST(NULL AS VARBINARY(MAX)) AS logo")

            c.createStatement().use { st ->
                val rs = st.executeQuery("SELECT TOP 1 ${selects.joinToString(", ")} FROM ShopInfo")
                // An empty ShopInfo table yields only the default shop name; every other field
                // keeps its default.
                if (!rs.next()) return@use ShopHeaderInfo("BRALAVIK")
                val shop1 = rs.getString("shop_name").orEmpty().ifBlank { "BRALAVIK" }
                val shop2 = rs.getString("shop_name2").orEmpty()
                val cif = rs.getString("cif").orEmpty()
                val address = rs.getString("address").orEmpty()
                val post = rs.getString("post_code").orEmpty()
                val city = rs.getString("city").orEmpty()
                val province = rs.getString("province").orEmpty()
                // Blank parts are dropped before joining with spaces. For example post "28001",
                // city "" and province "Madrid" give "28001 Madrid".
                val addr = listOf(post, city, province).filter { it.isNotBlank() }.joinToString(" ")
                val phone = rs.getString("phone").orEmpty()
                val email = rs.getString("email").orEmpty()
                // Follows the same rule: phone "600" and blank email give "600", and both blank
                // give "".
                val contact = listOf(phone, email).filter { it.isNotBlank() }.joinToString(" ")
                val footer = rs.getString("footer_quotation").orEmpty()
                val logo = rs.getBytes("logo")
                ShopHeaderInfo(shop1, shop2, cif, address, addr, contact, footer, logo)
            }
        }
    }

    /**
     * Checks the names in the order given, so the order sets which column wins. Each candidate
     * costs one metadata query.
     */
    private fun firstExisting(c: Connection, vararg names: String): String? = names.firstOrNull { columnExists(c, "ShopInfo", it) }

    /**
     * Loads one desk with its zone name, or returns null if the DeskID has no row. ZonaID is
     * mapped to 0 in SQL, so a desk without a zone comes back with zonaId 0. CurrentHoldID is not
     * mapped, so its wasNull check gives null.
     */
    fun deskInfo(deskId: Int): Desk? {
        return connection().use { c ->
            c.prepareStatement(
                """
                SELECT TOP 1 d.DeskID, ISNULL(d.ZonaID,0) AS ZonaID, ISNULL(d.DeskNo,'') AS DeskNo,
                       ISNULL(d.Status,0) AS DeskStatus, d.CurrentHoldID,
                       ISNULL(CONVERT(varchar(5), d.OpenTime, 108),'') AS OpenTime,
                       ISNULL(z.ZonaName,'') AS ZonaName
                FROM DeskTable d
                LEFT JOIN Zona z ON z.ZonaID=d.ZonaID
                WHERE d.DeskID=?
                """.trimIndent()
            ).use { st ->
                st.setInt(1, deskId)
                val rs = st.executeQuery()
                // return@use null returns the null from the use lambda, and the function returns
                // it.
                if (!rs.next()) return@use null
                // OpenTime goes through CONVERT style 108 into varchar(5), so only "HH:mm" is read
                // back, or "" when the desk has no open time.
                Desk(
                    deskId = rs.getInt("DeskID"),
                    zonaId = rs.getInt("ZonaID").let { if (rs.wasNull()) null else it },
                    deskNo = rs.getString("DeskNo").orEmpty(),
                    status = rs.getInt("DeskStatus"),
                    currentHoldId = rs.getInt("CurrentHoldID").let { if (rs.wasNull()) null else it },
                    0.0,
                    openTimeText = rs.getString("OpenTime").orEmpty(),
                    zonaName = rs.getString("ZonaName").orEmpty()
                )
            }
        }
    }

    /**
     * Returns a text containing DB_NAME() from the live connection, or the configured database
     * name if the server returns null. Connection errors are thrown to the caller.
     */
    fun testConnection(): String {
        return connection().use { c ->
            c.prepareStatement("SELECT DB_NAME()").use { st ->
                val rs = st.executeQuery()
                rs.next()
                "连接成功：${rs.getString(1) ?: config.database}"
            }
        }
    }

    /**
     * Lists only users with IsActive=1, ordered by UserID; null names become empty strings.
     */
    fun activeUsers(): List<User> {
        return connection().use { c ->
            c.createStatement().use { st ->
                val rs = st.executeQuery("SELECT UserID, LoginName, FullName FROM Users WHERE IsActive=1 ORDER BY UserID")
                val list = mutableListOf<User>()
                while (rs.next()) list.add(User(rs.getInt("UserID"), rs.getString("LoginName").orEmpty(), rs.getString("FullName").orEmpty()))
                list
            }
        }
    }

    // 传入的值原样与 Users.PasswordHash 比较。
    fun login(loginName: String, passwordHashOrPlain: String): User? {
        // Only active users can match. The values are bound as parameters, and the three columns
        // are read by position in SELECT order. No match gives null.
        return connection().use { c ->
            c.prepareStatement(
                "SELECT TOP 1 UserID, LoginName, FullName FROM Users WHERE IsActive=1 AND LoginName=? AND PasswordHash=?"
            ).use { st ->
                st.setString(1, loginName)
                st.setString(2, passwordHashOrPlain)
                val rs = st.executeQuery()
                if (rs.next()) User(rs.getInt(1), rs.getString(2), rs.getString(3))
                else null
            }
        }
    }

    // Queries for zones, desks and categories, the price level lookup, and the transaction that
    // moves an open hold to another desk.

    fun zones(): List<Zone> = connection().use { conn ->
        conn.createStatement().use { st ->
            val rs = st.executeQuery("SELECT ZonaID, ZonaName, ISNULL(PriceLevel,1) AS PriceLevel FROM Zona WHERE Enabled=1 ORDER BY SortOrder, ZonaID")
            // Only zones with Enabled=1 are listed, sorted by SortOrder then ZonaID. A null
            // PriceLevel is read as 1.
            buildList {
                while (rs.next()) add(Zone(rs.getInt(1), rs.getString(2), rs.getInt(3)))
            }
        }
    }

    /**
     * Gives the desk's price level through its zone. It returns 1 when the desk is missing, when
     * it has no zone, or when the zone's level is null. Values below 1 are raised to 1, so a
     * stored 0 becomes 1 and 2 stays 2.
     */
    fun deskPriceLevel(deskId: Int): Int = connection().use { conn ->
        conn.prepareStatement(
            "SELECT TOP 1 ISNULL(z.PriceLevel,1) FROM DeskTable d LEFT JOIN Zona z ON z.ZonaID=d.ZonaID WHERE d.DeskID=?"
        ).use { ps ->
            ps.setInt(1, deskId)
            val rs = ps.executeQuery()
            if (rs.next()) rs.getInt(1).coerceAtLeast(1) else 1
        }
    }

    /**
     * Lists enabled desks, optionally limited to one zone. The current hold is the highest open
     * HoldID (Status 0) per desk taken from HoldHeader, not DeskTable.CurrentHoldID. CurrentTotal
     * sums lines that are not returned and whose split is unpaid; a line with no SplitNo counts as
     * split 1. A desk with no open hold gets a null hold, total 0 and IsBusy 0. Zone filter 0
     * selects desks with no zone, because ZonaID is mapped to 0.
     */
    fun desks(zonaId: Int?): List<Desk> = connection().use { conn ->
        // Temporary desks are listed only while they hold an open order, where the table has those columns.
        val sql = """
            SELECT
                d.DeskID,
                ISNULL(d.ZonaID,0) AS ZonaID,
                ISNULL(d.DeskNo,'') AS DeskNo,
                ISNULL(d.Status,0) AS DeskStatus,
                h.HoldID AS CurrentHoldID,
                ISNULL(ut.UnpaidTotal,0) AS CurrentTotal,
                ISNULL(CONVERT(varchar(5), d.OpenTime, 108),'') AS OpenTime,
                ISNULL(z.ZonaName,'') AS ZonaName,
                CASE WHEN h.HoldID IS NULL THEN 0 ELSE 1 END AS IsBusy
            FROM DeskTable d
            LEFT JOIN Zona z ON z.ZonaID=d.ZonaID
            LEFT JOIN (
                SELECT DeskID, MAX(HoldID) AS HoldID
                FROM HoldHeader
                WHERE ISNULL(Status,0)=0
                GROUP BY DeskID
            ) hh ON hh.DeskID = d.DeskID
            LEFT JOIN HoldHeader h ON h.HoldID = hh.HoldID
            OUTER APPLY (
                SELECT SUM(ISNULL(D.LineTotal,0)) AS UnpaidTotal
                FROM HoldDetail D
                LEFT JOIN HoldSplit S ON S.HoldID = D.HoldID AND S.SplitNo = ISNULL(D.SplitNo,1)
                WHERE D.HoldID = h.HoldID
                  AND D.ReturnTime IS NULL
                  AND ISNULL(S.IsPaid,0)=0
            ) ut
            WHERE ISNULL(d.Enabled,1)=1
              AND (? IS NULL OR ISNULL(d.ZonaID,0)=?)
              ${if (columnExists(conn, "DeskTable", "IsDomicilioTemp")) "AND (ISNULL(d.IsDomicilioTemp,0)=0 OR h.HoldID IS NOT NULL)" else ""}
              ${if (columnExists(conn, "DeskTable", "IsRealtimeTemp")) "AND (ISNULL(d.IsRealtimeTemp,0)=0 OR h.HoldID IS NOT NULL)" else ""}
            ORDER BY ISNULL(z.SortOrder,0), ISNULL(d.SortOrder,0), d.DeskID
        """.trimIndent()
        // The zone placeholder appears twice in the SQL, once in "? IS NULL" and once in the
        // comparison, so both positions must get the same value.
        conn.prepareStatement(sql).use { ps ->
            if (zonaId == null) {
                // Binding NULL makes "? IS NULL" true, so every zone passes the filter.
                ps.setNull(1, Types.INTEGER)
                ps.setNull(2, Types.INTEGER)
            } else {
                ps.setInt(1, zonaId)
                ps.setInt(2, zonaId)
            }
            val rs = ps.executeQuery()
            buildList {
                while (rs.next()) {
                    // wasNull must be checked right after reading the same column; a desk without
                    // an open hold gets null here.
                    val holdId = rs.getInt("CurrentHoldID").takeIf { !rs.wasNull() }
                    // IsBusy is 1 exactly when an open hold was joined, so isBusy and a non-null
                    // holdId go together.
                    val isBusy = rs.getInt("IsBusy") == 1
                    add(
                        Desk(
                            deskId = rs.getInt("DeskID"),
                            zonaId = rs.getInt("ZonaID").takeIf { !rs.wasNull() },
                            deskNo = rs.getString("DeskNo") ?: "",
                            status = rs.getInt("DeskStatus"),
                            currentHoldId = holdId,
                            currentTotal = rs.getDouble("CurrentTotal"),
                            openTimeText = rs.getString("OpenTime") ?: "",
                            zonaName = rs.getString("ZonaName") ?: "",
                            isBusy = isBusy
                        )
                    )
                }
            }
        }
    }

    /**
     * Candidate targets for a transfer: enabled desks other than the current one with Status 0
     * (null counts as 0). Unlike desks(), the hold id comes from DeskTable.CurrentHoldID, no total
     * is computed, and the order uses only the desk SortOrder, not the zone.
     */
    fun transferableDesks(currentDeskId: Int): List<Desk> = connection().use { conn ->
        conn.prepareStatement(
            "SELECT d.DeskID, ISNULL(d.ZonaID,0) AS ZonaID, ISNULL(d.DeskNo,'') AS DeskNo, ISNULL(d.Status,0) AS DeskStatus,\n" +
                "       d.CurrentHoldID, ISNULL(CONVERT(varchar(5), d.OpenTime, 108),'') AS OpenTime, ISNULL(z.ZonaName,'') AS ZonaName\n" +
                "FROM DeskTable d\n" +
                "LEFT JOIN Zona z ON z.ZonaID=d.ZonaID\n" +
                "WHERE ISNULL(d.Enabled,1)=1 AND d.DeskID<>? AND ISNULL(d.Status,0)=0\n" +
                "ORDER BY ISNULL(d.SortOrder,0), d.DeskID"
        ).use { ps ->
            ps.setInt(1, currentDeskId)
            val rs = ps.executeQuery()
            buildList {
                while (rs.next()) {
                    val holdId = rs.getInt("CurrentHoldID").takeIf { !rs.wasNull() }
                    add(
                        Desk(
                            deskId = rs.getInt("DeskID"),
                            zonaId = rs.getInt("ZonaID").takeIf { !rs.wasNull() },
                            deskNo = rs.getString("DeskNo") ?: "",
                            status = rs.getInt("DeskStatus"),
                            currentHoldId = holdId,
                            currentTotal = 0.0,
                            openTimeText = rs.getString("OpenTime") ?: "",
                            zonaName = rs.getString("ZonaName") ?: ""
                        )
                    )
                }
            }
        }
    }

    /**
     * Moves the newest open hold from one desk to another in one transaction. The hold's DeskID is
     * re-pointed, the target desk is marked Status 1 with that hold, and the source desk is reset
     * to Status 0 with no hold. If the source has no open hold, only the source reset runs. Any
     * failure rolls back everything, and autocommit is restored before the connection closes.
     */
    fun transferOpenHold(fromDeskId: Int, toDeskId: Int) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                val hold = conn.prepareStatement(
                    "SELECT TOP 1 HoldID, HoldNo, OpenTime FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC"
                ).use { ps ->
                    ps.setInt(1, fromDeskId)
                    val rs = ps.executeQuery()
                    // The Triple carries hold id, hold number ("" if null) and the hold's open
                    // time, which may be null.
                    if (!rs.next()) null else Triple(rs.getInt("HoldID"), rs.getString("HoldNo") ?: "", rs.getTimestamp("OpenTime"))
                }
                // The hold's DeskID is updated first, so the join in touchDeskForHallRefresh at
                // the end finds the target desk.
                if (hold != null) {
                    conn.prepareStatement("UPDATE HoldHeader SET DeskID=? WHERE HoldID=?").use { ps ->
                        ps.setInt(1, toDeskId)
                        ps.setInt(2, hold.first)
                        ps.executeUpdate()
                    }
                    // The target keeps its own OpenTime if it has one. Otherwise it takes the
                    // hold's open time, or the current time when that is null.
                    conn.prepareStatement(
                        "UPDATE DeskTable SET Status=1, CurrentHoldID=?, CurrentHoldNo=?, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?"
                    ).use { ps ->
                        ps.setInt(1, hold.first)
                        ps.setString(2, hold.second)
                        ps.setTimestamp(3, hold.third ?: Timestamp(System.currentTimeMillis()))
                        ps.setInt(4, toDeskId)
                        ps.executeUpdate()
                    }
                }
                // Runs whether or not a hold was found, so the source desk always ends up free.
                conn.prepareStatement(
                    "UPDATE DeskTable SET Status=0, CurrentHoldID=NULL, CurrentHoldNo=NULL, UpdateTime=GETDATE() WHERE DeskID=?"
                ).use { ps ->
                    ps.setInt(1, fromDeskId)
                    ps.executeUpdate()
                }
                // Runs only when a hold moved, because it needs a hold id to find the desk.
                if (hold != null) touchDeskForHallRefresh(conn, hold.first)
                conn.commit()
            } catch (e: Exception) {
                // Undoes every update above, so a failure never leaves the hold moved without the
                // desks changed.
                conn.rollback()
                throw e
            } finally {
                // Restored in finally so the connection is back in autocommit mode before use
                // closes it, on success and on failure alike.
                conn.autoCommit = true
            }
        }
    }

    /**
     * A null Activo counts as active. A null Orden is treated as 999999, so unsorted categories
     * come last and are ordered by ClaseID.
     */
    fun categories(): List<Category> = connection().use { conn ->
        conn.createStatement().use { st ->
            val rs = st.executeQuery("SELECT ClaseID, ClaseName FROM Articuloclase WHERE ISNULL(Activo,1)=1 ORDER BY ISNULL(Orden,999999), ClaseID")
            buildList { while (rs.next()) add(Category(rs.getInt(1), rs.getString(2))) }
        }
    }

    /**
     * Loads one category's products. Optional columns (second price, second name, combo flag) get
     * literal defaults when they are missing. The SQL filters only by category; the keyword is
     * applied in Kotlin. Rows come in UserCode order: numeric codes first in numeric order, then
     * the rest by trimmed text, then ProductID. For example the codes "10", "2", "A1" and "" come
     * out as 2, 10, "", A1.
     */
    fun products(categoryId: Int, priceLevel: Int, keyword: String): List<Product> = connection().use { conn ->
        // Optional columns depend on the database schema version
        val hasPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // Without an IsCombo column every product gets 0, so the isCombo flag read below is false.
        val isComboSelect = if (columnExists(conn, "Articulo", "IsCombo")) ", ISNULL(IsCombo,0) AS IsCombo" else ", CAST(0 AS int) AS IsCombo"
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
            // The keyword is trimmed once, so "  ab " matches like "ab", and an all-space keyword
            // keeps every row.
            val q = keyword.trim()
            while (rs.next()) {
                val code = rs.getString("UserCode").orEmpty()
                val name = rs.getString("ProductName").orEmpty()
                val name2 = rs.getString("Name2")?.takeIf { it.isNotBlank() }
                // A row is kept if the keyword appears, ignoring case, in its code, its name or
                // its non-blank second name. For example "burg" keeps "Cheeseburger".
                if (q.isNotBlank() && !code.contains(q, ignoreCase = true) && !name.contains(q, ignoreCase = true) && (name2 == null || !name2.contains(q, ignoreCase = true))) continue
                val price1 = rs.getDouble("UnitPrice")
                val price2 = rs.getDouble("UnitPrice2")
                // Price level 2 uses UnitPrice2 only when it is positive. With level 2, UnitPrice
                // 5 and UnitPrice2 0 the price is 5; any other level always uses UnitPrice.
                val price = if (priceLevel == 2 && price2 > 0.0) price2 else price1
                // The print group id is read as text; a NULL group comes out as "" and is passed
                // on as null. The last argument is the combo flag.
                result += Product(rs.getInt("ProductID"), code, name, name2, price, rs.getDouble("Tax"), rs.getInt("CategoryID"), rs.getString("PrintGroupID")?.takeIf { it.isNotBlank() }, rs.getInt("RequireRemark") == 1, rs.getBytes("Image"), rs.getInt("IsCombo") == 1)
            }
            result
        }
    }

    /**
     * Lists the enabled groups of one combo product; a null Enabled counts as enabled. Null
     * MinSelect and MaxSelect become 1, and a null SortNo becomes 0 for both sorting and the value
     * returned.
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

    /**
     * Returns the enabled options of every enabled group of a combo, keyed by ComboGroupID. A
     * group with no enabled option has no key. Each option carries its product priced with the
     * same level rule as products(), and its own ExtraPrice kept apart from that price.
     */
    fun comboOptions(comboProductId: Int, priceLevel: Int): Map<Int, List<ComboOption>> = connection().use { conn ->
        val hasPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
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
            // A linked map keeps keys in insertion order. The query sorts by ComboGroupID, so keys
            // come out in ascending group id and each list in SortNo, then ID order.
            val result = linkedMapOf<Int, MutableList<ComboOption>>()
            while (rs.next()) {
                val price1 = rs.getDouble("UnitPrice")
                val price2 = rs.getDouble("UnitPrice2")
                // For example priceLevel 2 with UnitPrice2 6.5 gives 6.5, and priceLevel 1 gives
                // UnitPrice whatever UnitPrice2 holds.
                val price = if (priceLevel == 2 && price2 > 0.0) price2 else price1
                // This Product call passes ten arguments, with no combo flag, unlike the one in
                // products().
                val prod = Product(rs.getInt("ProductID"), rs.getString("UserCode").orEmpty(), rs.getString("ProductName").orEmpty(), rs.getString("Name2")?.takeIf { it.isNotBlank() }, price, rs.getDouble("Tax"), rs.getInt("CategoryID"), rs.getString("PrintGroupID")?.takeIf { it.isNotBlank() }, rs.getInt("RequireRemark") == 1, rs.getBytes("Image"))
                val groupId = rs.getInt("ComboGroupID")
                result.getOrPut(groupId) { mutableListOf() }.add(ComboOption(rs.getInt("ComboItemID"), groupId, prod, rs.getDouble("ExtraPrice"), rs.getInt("ItemSort")))
            }
            result
        }
    }

    /**
     * The inner join drops items whose CategoryID has no CondimentCategory row. No enabled filter
     * is applied. Rows are sorted by category order and then item order.
     */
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
     * Transactional wrapper around ensureHoldForDeskInternal that returns the open hold's id,
     * creating one if the desk has none.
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

    /**
     * Adds a line with quantity 1 for a catalog product. The unit price is product price plus
     * condimentAmount and includes tax. For example price 10, condiment 1.5 and tax 10 give
     * LineTotal 11.5, LineSubtotal 11.5/1.1 = 10.4545, stored as 10.45, and LineTax 1.05. The line
     * starts with isprint 0, so sendKitchen will pick it up.
     */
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
                val nextLine = conn.prepareStatement("SELECT ISNULL(MAX(OrderNo),0)+1 FROM HoldDetail WHERE HoldID=?").use { ps ->
                    ps.setInt(1, holdId)
                    ps.executeQuery().run { next(); getInt(1) }
                }
                // The condiment surcharge is added before rounding, so UnitPrice and LineTotal
                // both hold the rounded sum.
                val unit = product.price + condimentAmount
                val lineTotal = round2(unit)
                // Removes tax from a tax-inclusive total. A rate of 0 keeps the whole total as
                // subtotal and gives zero tax.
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
                    // The same non-blank condiment text goes into ItemRemark here and into
                    // CondimentText at position 13; blank or null text stores NULL in both.
                    ps.setString(10, condimentText?.takeIf { it.isNotBlank() })
                    ps.setString(11, product.printer ?: "")
                    // A blank waiter name is stored as NULL rather than as an empty string.
                    ps.setString(12, camarero.ifBlank { null })
                    ps.setString(13, condimentText?.takeIf { it.isNotBlank() })
                    ps.executeUpdate()
                }

                // The order matters: syncDeskStatusAndAmount reads GrandTotal from the header, so
                // totals must be refreshed first.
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
    /**
     * Delegates with a one-element list, so a single item gets the same transaction and combo
     * handling as a batch.
     */
    fun addPendingItemToDesk(deskId: Int, userId: Int, camarero: String, item: PendingCartItem) {
        addPendingItemsToDesk(deskId, userId, camarero, listOf(item))
    }

    /**
     * Inserts a batch of cart items into the desk's hold in one transaction; any failure rolls
     * back all of them. Items are inserted in list order, and each gets its own OrderNo.
     */
    fun addPendingItemsToDesk(deskId: Int, userId: Int, camarero: String, items: List<PendingCartItem>) {
        // An empty list returns before any connection is opened, so no hold is created.
        if (items.isEmpty()) return
        connection().use { conn ->
            conn.autoCommit = false
            try {
                val holdId = ensureHoldForDeskInternal(conn, deskId, userId)
                // The schema is probed once per batch, and the flags are passed to every insert.
                val hasComboMain = columnExists(conn, "HoldDetail", "IsComboMain")
                val hasComboParent = columnExists(conn, "HoldDetail", "ComboParentDetailID")
                val hasComboGroup = columnExists(conn, "HoldDetail", "ComboGroupName")
                val hasComboExtra = columnExists(conn, "HoldDetail", "ComboExtraPrice")
                // Combo local id -> inserted HoldDetailID, so later items can point at their combo parent.
                val comboParentIds = LinkedHashMap<String, Int>()

                // A child links to a parent only if the parent's comboLocalId was inserted earlier
                // in this list. An unknown or later parent gives 0, which is stored as NULL.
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
                    // Any item with a non-blank comboLocalId is registered, combo main or not. A
                    // repeated id is overwritten, so later children point at the newest row.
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

    /**
     * Inserts one pending cart item and returns its HoldDetailID. Here the unit price is rounded
     * before it is multiplied by qty. For example unitPrice 3.333 and qty 2 give unit 3.33 and
     * total 6.66. The optional combo columns are appended after the fixed ones, and their values
     * are bound from index 16 on in the same order.
     */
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
        // Reads max OrderNo plus 1 for every item, so items in one batch get consecutive numbers
        // because earlier inserts are visible in the same transaction.
        val nextLine = conn.prepareStatement("SELECT ISNULL(MAX(OrderNo),0)+1 FROM HoldDetail WHERE HoldID=?").use { ps ->
            ps.setInt(1, holdId)
            ps.executeQuery().run { next(); getInt(1) }
        }
        // The stored UnitPrice is this rounded price including the condiment surcharge.
        val unit = round2(item.unitPrice + item.condimentAmount)
        // qty can be fractional; LineTotal is qty times the rounded unit, itself rounded when
        // bound.
        val lineTotal = item.qty * unit
        val lineSubtotal = if (item.tax == 0.0) lineTotal else lineTotal / (1 + item.tax / 100.0)
        val lineTax = lineTotal - lineSubtotal
        // Combo columns are only written when the table has them.
        val extraCols = mutableListOf<String>()
        val extraVals = mutableListOf<String>()
        // These four checks must run in the same order as the four setX calls below, because the
        // placeholders are filled by position.
        if (hasComboMain) { extraCols += "IsComboMain"; extraVals += "?" }
        if (hasComboParent) { extraCols += "ComboParentDetailID"; extraVals += "?" }
        if (hasComboGroup) { extraCols += "ComboGroupName"; extraVals += "?" }
        if (hasComboExtra) { extraCols += "ComboExtraPrice"; extraVals += "?" }
        val sql = """
            INSERT INTO HoldDetail(HoldID, OrderNo, ProductID, ProductName, Qty, UnitPrice, DiscountRate, TaxRate, LineSubtotal, LineTax, LineTotal,
            IsSentToKitchen, IsPrepared, ItemRemark, isprint, ordertime, printer, camarero, ReturnTime, ReqRate, LineaReq, CostPrice, CondimentText${if (extraCols.isEmpty()) "" else ", " + extraCols.joinToString(", ")})
            VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 0, 0, ?, ?, NULL, ?, ?, NULL, 0, 0, 0, ?${if (extraVals.isEmpty()) "" else ", " + extraVals.joinToString(", ")})
        """.trimIndent()
        return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { ps ->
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
            // Placeholder 12 is the isprint column. A combo main with a local id is inserted with
            // isprint 1, so sendKitchen's queue skips it and the cart edit methods refuse to
            // change it. Every other line starts at 0.
            ps.setInt(12, if (item.isComboMain && !item.comboLocalId.isNullOrBlank()) 1 else 0)
            ps.setString(13, item.printer ?: "")
            ps.setString(14, camarero.ifBlank { null })
            ps.setString(15, item.condimentText?.takeIf { it.isNotBlank() })
            // Indexes 1 to 15 are the fixed placeholders, so optional values start at 16 and move
            // up only for columns that exist.
            var paramIndex = 16
            if (hasComboMain) { ps.setInt(paramIndex++, if (item.isComboMain) 1 else 0) }
            // A parent id of 0 or less means no parent and is stored as SQL NULL.
            if (hasComboParent) {
                if (comboParentDetailId > 0) ps.setInt(paramIndex++, comboParentDetailId) else ps.setNull(paramIndex++, Types.INTEGER)
            }
            if (hasComboGroup) ps.setString(paramIndex++, item.comboGroupName?.takeIf { it.isNotBlank() })
            if (hasComboExtra) ps.setDouble(paramIndex++, item.comboExtraPrice)
            ps.executeUpdate()
            // Gives the new key when the driver returns one. A null here triggers the fallback
            // query after the use block.
            ps.generatedKeys.run { if (next()) getInt(1) else null }
        } ?: conn.prepareStatement("SELECT ISNULL(MAX(HoldDetailID),0) FROM HoldDetail WHERE HoldID=?").use { ps ->
            // No generated key returned: take the newest detail id of this hold.
            ps.setInt(1, holdId)
            ps.executeQuery().run { next(); getInt(1) }
        }
    }

    /**
     * Returns the desk's hold lines that are not returned, newest first. The hold is
     * DeskTable.CurrentHoldID when it is positive, otherwise the newest open hold of the desk.
     * With neither, the result is an empty list. The second-language name comes from the catalog,
     * not from the stored line.
     */
    fun cartByDesk(deskId: Int): List<CartLine> = connection().use { conn ->
        val holdId = conn.prepareStatement("SELECT TOP 1 ISNULL(CurrentHoldID,0) AS CurrentHoldID FROM DeskTable WHERE DeskID=?").use { ps ->
            ps.setInt(1, deskId)
            // A missing desk row is treated like a desk with no current hold, so the HoldHeader
            // fallback still runs.
            ps.executeQuery().let { rs -> if (rs.next()) rs.getInt("CurrentHoldID") else 0 }
        }.let { current ->
            if (current > 0) return@let current
            // No current hold on the desk: fall back to its latest open hold
            conn.prepareStatement("SELECT TOP 1 HoldID FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC").use { ps ->
                ps.setInt(1, deskId)
                // This return leaves cartByDesk itself from inside the inline use blocks; use
                // still closes the statement and the connection.
                ps.executeQuery().let { rs -> if (rs.next()) rs.getInt("HoldID") else return emptyList() }
            }
        }
        // Both columns may exist; Name2 is preferred over ProductName2.
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        val name2Expr = when {
            hasName2 -> "ISNULL(A.Name2,'')"
            hasProductName2 -> "ISNULL(A.ProductName2,'')"
            else -> "''"
        }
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
            // isprint 1 is shown as sent. ordertime comes back as "HH:mm", or "" when the line has
            // none.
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
                        sent = rs.getInt("isprint") == 1,
                        condimentText = rs.getString("CondimentText"),
                        itemRemark = rs.getString("ItemRemark"),
                        camarero = rs.getString("camarero"),
                        orderTimeText = rs.getString("ordertime_text"),
                        imageBytes = rs.getBytes("Image")
                    )
                }
            }
        }
        rows
    }

    /**
     * Sends the hold's unsent lines to the kitchen in one transaction. It finds the hold like
     * cartByDesk, but fails through error() when the desk is missing, has no hold, or has nothing
     * unsent. Lines that are not returned and have isprint 0 get an order time (an existing one is
     * kept) and this waiter name. Print tasks are then queued, which sets isprint 1, and the
     * header and desk are refreshed. A failure anywhere, print queueing included, rolls all of it
     * back.
     */
    fun sendKitchen(deskId: Int, camarero: String) = connection().use { conn ->
        conn.autoCommit = false
        try {
            val holdId = conn.prepareStatement("SELECT TOP 1 ISNULL(CurrentHoldID,0) FROM DeskTable WHERE DeskID=?").use { ps ->
                ps.setInt(1, deskId)
                // An unknown DeskID fails here, before any update.
                ps.executeQuery().let { rs -> if (rs.next()) rs.getInt(1) else error("找不到桌台") }
            }.let { current ->
                if (current > 0) return@let current
                conn.prepareStatement("SELECT TOP 1 HoldID FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC").use { ps ->
                    ps.setInt(1, deskId)
                    ps.executeQuery().let { rs -> if (rs.next()) rs.getInt(1) else error("当前桌台没有挂单") }
                }
            }
            // Sets IsSentToKitchen to 0, not 1. isprint is what marks a line as sent, and
            // queueKitchenPrintTasks sets it.
            conn.prepareStatement("""
                UPDATE HoldDetail
                SET IsSentToKitchen=0,
                    ordertime=ISNULL(ordertime, GETDATE()),
                    camarero = ?
                WHERE HoldID=? AND ReturnTime IS NULL AND ISNULL(isprint,0)=0
            """.trimIndent()).use { ps ->
                ps.setString(1, camarero)
                ps.setInt(2, holdId)
                // Zero updated rows means there is nothing unsent; the thrown error rolls back the
                // transaction and reaches the caller.
                if (ps.executeUpdate() <= 0) error("当前没有未送厨菜品")
            }
            // Must run after the update above, because the task's order time is read from the
            // lines' ordertime, which the update fills in.
            queueKitchenPrintTasks(conn, holdId, camarero)
            refreshHoldHeaderTotals(conn, holdId)
            // refreshHoldHeaderTotals has already set LastAddTime; this statement also resets
            // OrderStatus to 0.
            conn.prepareStatement("UPDATE HoldHeader SET LastAddTime=GETDATE(), OrderStatus=0 WHERE HoldID=?").use { ps ->
                ps.setInt(1, holdId)
                ps.executeUpdate()
            }
            syncDeskStatusAndAmount(conn, holdId, 1)
            touchDeskForHallRefresh(conn, holdId)
            conn.commit()
        } catch (e: Exception) {
            conn.rollback(); throw e
        } finally {
            conn.autoCommit = true
        }
    }

    /**
     * Both wrappers change quantity by one. Reaching zero deletes the line, so decreasing a line
     * with Qty 1 removes it.
     */
    fun increaseCartLine(holdDetailId: Int) = updateCartLineQtyDelta(holdDetailId, 1.0)
    fun decreaseCartLine(holdDetailId: Int) = updateCartLineQtyDelta(holdDetailId, -1.0)

    /**
     * Sets an absolute quantity; 0.0001 or less deletes the line.
     */
    fun setCartLineQty(holdDetailId: Int, qty: Double) = updateCartLineQtyExact(holdDetailId, qty)

    /**
     * Adds delta to a line's Qty and recomputes its amounts from the stored tax-inclusive
     * UnitPrice. For example UnitPrice 4.5, new Qty 3 and tax 21 give total 13.5, subtotal 11.16
     * and tax 2.34. A missing or printed line fails through error(), and the transaction rolls
     * back.
     */
    private fun updateCartLineQtyDelta(holdDetailId: Int, delta: Double) = connection().use { conn ->
        conn.autoCommit = false
        try {
            val (holdId, newQty, priceAndTax) = conn.prepareStatement("SELECT HoldID, Qty, UnitPrice, TaxRate, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { stmt ->
                stmt.setInt(1, holdDetailId)
                stmt.executeQuery().let { rs ->
                    if (!rs.next()) error("菜品不存在")
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能修改数量")
                    // The Triple carries hold id, the already adjusted quantity, and a Pair of
                    // unit price and tax rate.
                    Triple(rs.getInt("HoldID"), rs.getDouble("Qty") + delta, Pair(rs.getDouble("UnitPrice"), rs.getDouble("TaxRate")))
                }
            }
            val (price, taxRate) = priceAndTax
            // The small threshold absorbs floating-point residue, so a quantity like 1E-12 after
            // subtracting counts as zero and the line is deleted.
            if (newQty <= 0.0001) {
                conn.prepareStatement("DELETE FROM HoldDetail WHERE HoldDetailID=?").use { it.setInt(1, holdDetailId); it.executeUpdate() }
            } else {
                // Unit price includes tax; split the line total into subtotal and tax
                val lineTotal = price * newQty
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

    /**
     * Same rules as the delta variant: printed lines are refused, a missing line fails, and 0.0001
     * or less deletes. The given quantity replaces Qty instead of adjusting it. Header totals and
     * desk status are refreshed afterwards in the same transaction.
     */
    private fun updateCartLineQtyExact(holdDetailId: Int, qty: Double) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                data class HeaderRef(val holdId: Int, val unitPrice: Double, val taxRate: Double)
                // HeaderRef keeps the hold id for the refresh calls, plus the stored unit price
                // and tax rate for the recomputation.
                val head = conn.prepareStatement("SELECT HoldID, UnitPrice, TaxRate, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("菜品不存在")
                    if (rs.getInt("isprint") == 1) error("已送厨菜品不能修改数量")
                    HeaderRef(rs.getInt("HoldID"), rs.getDouble("UnitPrice"), rs.getDouble("TaxRate"))
                }
                // A quantity of (nearly) zero or less removes the line
                if (qty <= 0.0001) {
                    conn.prepareStatement("DELETE FROM HoldDetail WHERE HoldDetailID=?").use { ps -> ps.setInt(1, holdDetailId); ps.executeUpdate() }
                } else {
                    // Uses the stored UnitPrice, so a condiment surcharge already in the price is
                    // kept. For example 5.5 times 2 with tax 10 gives 11, split as 10.00 and 1.00.
                    val lineTotal = head.unitPrice * qty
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
                refreshHoldHeaderTotals(conn, head.holdId)
                syncDeskStatusAndAmount(conn, head.holdId, 1)
                touchDeskForHallRefresh(conn, head.holdId)
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Deletes one unprinted line, then refreshes header totals, desk status and desk timestamps.
     * If it was the hold's last line, GrandTotal becomes 0 and the desk goes back to Status 0.
     */
    fun deleteCartLine(holdDetailId: Int) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                // Printed lines are refused through error(); the thrown exception rolls back
                // before anything is deleted.
                val holdId = conn.prepareStatement("SELECT HoldID, ISNULL(isprint,0) AS isprint FROM HoldDetail WHERE HoldDetailID=?").use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("菜品不存在")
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

    /**
     * Replaces a line's condiment and reprices it from the catalog, not from its stored UnitPrice.
     * The base price follows the price level of the zone of the desk that holds the line, and the
     * condiment amount is added on top. Qty and tax rate are kept. For example base 8, amount 0.5,
     * Qty 2 and tax 10 give unit 8.5, total 17, subtotal 15.45 and tax 1.55.
     */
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
                // Without UnitPrice2 the query leaves that column out, and p2 is then taken as 0,
                // so the base price is always UnitPrice.
                val hasUnitPrice2 = columnExists(conn, "Articulo", "UnitPrice2")
                val priceSql = if (hasUnitPrice2)
                    "SELECT a.UnitPrice, ISNULL(z.PriceLevel,1) AS PriceLevel, ISNULL(a.UnitPrice2,0) AS UnitPrice2 FROM HoldDetail d INNER JOIN HoldHeader h ON h.HoldID=d.HoldID INNER JOIN DeskTable t ON t.DeskID=h.DeskID LEFT JOIN Zona z ON z.ZonaID=t.ZonaID INNER JOIN Articulo a ON a.ProductID=d.ProductID WHERE d.HoldDetailID=?"
                else
                    "SELECT a.UnitPrice, ISNULL(z.PriceLevel,1) AS PriceLevel FROM HoldDetail d INNER JOIN HoldHeader h ON h.HoldID=d.HoldID INNER JOIN DeskTable t ON t.DeskID=h.DeskID LEFT JOIN Zona z ON z.ZonaID=t.ZonaID INNER JOIN Articulo a ON a.ProductID=d.ProductID WHERE d.HoldDetailID=?"
                // The inner joins need the hold, its desk and the product to exist; if any is
                // missing no row comes back and error() aborts. The zone is a left join, so a desk
                // without a zone uses level 1.
                val basePrice = conn.prepareStatement(priceSql).use { ps ->
                    ps.setInt(1, holdDetailId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) error("找不到原始菜品价格")
                    val level = rs.getInt("PriceLevel")
                    val p2 = if (hasUnitPrice2) rs.getDouble("UnitPrice2") else 0.0
                    // Zones with price level 2 use the second price when one is set
                    if (level == 2 && p2 > 0.0) p2 else rs.getDouble("UnitPrice")
                }
                // Rounded before multiplying by qty, as in insertPendingHoldDetail, so the stored
                // unit and the total agree at two decimals.
                val newUnit = round2(basePrice + condimentAmount)
                val qty = head.qty
                val lineTotal = qty * newUnit
                val lineSub = if (head.taxRate == 0.0) lineTotal else lineTotal / (1 + (head.taxRate / 100.0))
                val lineTax = lineTotal - lineSub
                // The same text goes into CondimentText and ItemRemark. Blank or null text clears
                // both to NULL, and the price then falls back to base price plus condimentAmount.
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

    // Reuses the desk's open hold if there is one, otherwise opens a new hold for the desk.
    private fun ensureHoldForDeskInternal(conn: Connection, deskId: Int, userId: Int): Int {
        // One timestamp is used for every "if not already set" OpenTime fallback in this call.
        val now = Timestamp(System.currentTimeMillis())
        conn.prepareStatement("SELECT TOP 1 h.HoldID, h.HoldNo\nFROM HoldHeader h\nWHERE h.DeskID=? AND ISNULL(h.Status,0)=0\nORDER BY h.HoldID DESC").use { ps ->
            ps.setInt(1, deskId)
            val rs = ps.executeQuery()
            // Reuse branch. The desk's Status 2 is kept, any other status becomes 1, and its hold
            // pointers are rewritten. The hold's UserID is overwritten with the caller, so the
            // last user to add becomes the hold's user.
            if (rs.next()) {
                val holdId = rs.getInt("HoldID")
                val holdNo = rs.getString("HoldNo") ?: ""
                conn.prepareStatement("UPDATE DeskTable SET CurrentHoldID=?, CurrentHoldNo=?, Status=CASE WHEN ISNULL(Status,0)=2 THEN 2 ELSE 1 END, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?").use { up ->
                    up.setInt(1, holdId)
                    up.setString(2, holdNo)
                    up.setTimestamp(3, now)
                    up.setInt(4, deskId)
                    up.executeUpdate()
                }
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

        // Creation branch. A snapshot of the desk (number, zone, guests, open time) is copied into
        // the new header, and the desk's own OpenTime, or now, becomes the hold's open time.
        conn.prepareStatement("SELECT DeskNo, ZonaID, ZonaName, GuestCount, OpenTime FROM DeskTable WHERE DeskID=?").use { ps ->
            ps.setInt(1, deskId)
            val rs = ps.executeQuery()
            // require throws IllegalArgumentException when the desk does not exist; the callers
            // here roll back and rethrow it.
            require(rs.next()) { "找不到桌台" }
            val deskNo = rs.getString("DeskNo") ?: ""
            val zonaId: Int? = rs.getInt("ZonaID").takeIf { !rs.wasNull() }
            val zonaName = rs.getString("ZonaName")
            val guestCount = rs.getInt("GuestCount")
            val openTime = rs.getTimestamp("OpenTime") ?: now
            // HoldNo is "H" followed by the current time to the second, for example
            // H20240101123045 for 12:30:45.
            val holdNo = "H" + SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            conn.prepareStatement(
                "INSERT INTO HoldHeader(HoldNo, StoreID, UserID, HoldDateTime, Subtotal, DiscountRate, DiscountAmount, TaxTotal, GrandTotal,\nStatus, Remark, ClientID, DeskID, DeskName, ZonaID, ZonaName, GuestCount, OpenTime, LastAddTime, OrderStatus)\nVALUES (?, NULL, ?, GETDATE(), 0, 0, 0, 0, 0, 0, NULL, NULL, ?, ?, ?, ?, ?, ?, GETDATE(), 0)",
                Statement.RETURN_GENERATED_KEYS
            ).use { ins ->
                ins.setString(1, holdNo)
                ins.setInt(2, userId)
                ins.setInt(3, deskId)
                ins.setString(4, deskNo)
                // A null desk zone stays NULL in the header instead of becoming 0.
                if (zonaId == null) ins.setNull(5, Types.INTEGER) else ins.setInt(5, zonaId)
                ins.setString(6, zonaName)
                ins.setInt(7, guestCount)
                ins.setTimestamp(8, openTime)
                ins.executeUpdate()
                // The new HoldID is read from the generated keys; the desk update below then
                // points the desk at it.
                val keys = ins.generatedKeys
                keys.next()
                val newHoldId = keys.getInt(1)
                // A new hold always sets the desk to Status 1, unlike the reuse branch, which
                // keeps Status 2.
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

    /**
     * Rewrites UpdateTime, CurrentHoldID and CurrentHoldNo on the desk that the hold currently
     * names, and fills OpenTime from the hold only when the desk has none. It does not change
     * Status. A hold id with no header row updates nothing.
     */
    private fun touchDeskForHallRefresh(conn: Connection, holdId: Int) {
        conn.prepareStatement("UPDATE d\nSET d.UpdateTime = GETDATE(),\n    d.OpenTime = ISNULL(d.OpenTime, h.OpenTime),\n    d.CurrentHoldID = h.HoldID,\n    d.CurrentHoldNo = h.HoldNo\nFROM DeskTable d\nINNER JOIN HoldHeader h ON h.DeskID = d.DeskID\nWHERE h.HoldID=?").use { ps ->
            ps.setInt(1, holdId)
            ps.executeUpdate()
        }
    }

    // Builds one kitchen print task per print group for the hold's unprinted items, then marks those items printed.
    private fun queueKitchenPrintTasks(conn: Connection, holdId: Int, userName: String) {
        // Runs first because the printer query below reads Copies, PaperType and PrintMode, which
        // may not exist yet.
        ensurePrintGroupPrinterColumns(conn)
        val hasName2 = columnExists(conn, "Articulo", "Name2")
        val hasProductName2 = columnExists(conn, "Articulo", "ProductName2")
        // Picks unprinted lines that are not returned, have a product, and have a non-empty
        // printer value. The printer text is converted to int and inner-joined to PrintGroup, so a
        // line whose group does not exist is not selected and keeps isprint 0.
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
        // Rows keep the query order by OrderNo then HoldDetailID, which fixes both the item order
        // inside each task and the order of groups.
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
        // Nothing to print means no tasks and no isprint changes.
        if (rows.isEmpty()) return

        // Builds one placeholder per distinct group id; for example groups 3 and 5 give "IN
        // (?,?)".
        val groupIds = rows.map { it.printGroupId }.distinct()
        val targetsByGroup = LinkedHashMap<Int, MutableList<PrintTarget>>()
        if (groupIds.isNotEmpty()) {
            // rows is non-empty at this point, so groupIds is never empty and the IN list always
            // has at least one placeholder.
            val marks = groupIds.joinToString(",") { "?" }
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
                    // Printers with a blank name are filtered out in SQL, so they never reach a
                    // task.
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

        // Locale.US keeps the digits and format fixed whatever the device locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // All tasks of this call share one order time: that of the first selected line that has
        // one, otherwise now.
        val orderTimeText = fmt.format(rows.firstOrNull { it.orderTime != null }?.orderTime ?: Timestamp(System.currentTimeMillis()))

        // groupBy keeps groups in the order they first appear in rows, and rows inside each group
        // keep OrderNo order.
        for ((groupId, groupRows) in rows.groupBy { it.printGroupId }) {
            if (groupRows.isEmpty()) continue
            val first = groupRows.first()
            // A group with no usable printer gets an empty target list.
            val targets = targetsByGroup[groupId] ?: emptyList()
            // No task is written for a group without printers, but its lines are still marked
            // printed below.
            if (targets.isNotEmpty()) {
                // The JSON is built by hand. String values go through jsonEscape, and numbers are
                // appended as they are, so every new string field must be escaped the same way.
                val sb = StringBuilder("{\"taskType\":\"kitchen\",\"sourceType\":\"hold\",\"holdId\":")
                sb.append(holdId).append(",\"salesId\":0,\"printGroupId\":")
                sb.append(groupId).append(",\"groupName\":\"")
                sb.append(jsonEscape(first.groupName)).append("\",\"printers\":[")
                targets.forEachIndexed { i, t ->
                    if (i > 0) sb.append(',')
                    sb.append("{\"id\":")
                    sb.append(t.id).append(",\"printerName\":\"")
                    sb.append(jsonEscape(t.printerName)).append("\",\"copies\":")
                    // Copies are already clamped to at least 1 in SQL; this check keeps the JSON
                    // at 1 or more even if that clamp changes.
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
                    // Quantities use formatQtyForJson, so 2.0 is written as 2 and 1.5 as 1.5.
                    sb.append(formatQtyForJson(r.qty)).append(",\"userCode\":\"")
                    sb.append(jsonEscape(r.userCode)).append("\",\"productName\":\"")
                    sb.append(jsonEscape(r.productName)).append("\",\"productName2\":\"")
                    sb.append(jsonEscape(r.productName2)).append("\",\"remark\":\"")
                    sb.append(jsonEscape(r.remark)).append("\"}")
                }
                val json = sb.append("]}").toString()
                // One Printtask row per group that has printers, holding the whole JSON document
                // in Data.
                conn.prepareStatement("INSERT INTO Printtask (Data) VALUES (?)").use { ps ->
                    ps.setString(1, json)
                    ps.executeUpdate()
                }
            }
            // One batched update per group. It covers exactly the rows read above, so lines added
            // after the SELECT keep isprint 0.
            conn.prepareStatement("UPDATE HoldDetail SET isprint=1 WHERE HoldDetailID=?").use { ps ->
                for (r in groupRows) {
                    ps.setInt(1, r.holdDetailId)
                    ps.addBatch()
                }
                ps.executeBatch()
            }
        }
    }

    /**
     * Result of shopHeaderInfo. address2 holds the joined post code, city and province line,
     * contact holds phone and email, and logo is null when there is no image or no Logo column.
     */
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
     * Four-value tuple used by syncDeskStatusAndAmount for desk id, hold number, grand total and
     * open time.
     */
    private data class Quad<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    /**
     * Adds Copies, PaperType and PrintMode to PrintGroupPrinter when they are missing, as NOT NULL
     * columns with defaults 1, 80 and 1. It then rewrites stored values outside the accepted
     * ranges. It runs on every kitchen send, inside the caller's transaction.
     */
    private fun ensurePrintGroupPrinterColumns(conn: Connection) {
        if (!columnExists(conn, "PrintGroupPrinter", "Copies")) {
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD Copies INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_Copies DEFAULT(1)") }
        }
        if (!columnExists(conn, "PrintGroupPrinter", "PaperType")) {
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD PaperType INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_PaperType DEFAULT(80)") }
        }
        if (!columnExists(conn, "PrintGroupPrinter", "PrintMode")) {
            conn.createStatement().use { it.executeUpdate("ALTER TABLE PrintGroupPrinter ADD PrintMode INT NOT NULL CONSTRAINT DF_PrintGroupPrinter_PrintMode DEFAULT(1)") }
        }
        /**
         * These ranges match the CASE expressions in the printer query: Copies at least 1,
         * PaperType 40, 80 or 210, and PrintMode 1 or 2.
         */
        conn.createStatement().use {
            it.executeUpdate("UPDATE PrintGroupPrinter SET Copies=1 WHERE ISNULL(Copies,0)<=0")
            it.executeUpdate("UPDATE PrintGroupPrinter SET PaperType=80 WHERE ISNULL(PaperType,80) NOT IN (40,80,210)")
            it.executeUpdate("UPDATE PrintGroupPrinter SET PrintMode=1 WHERE ISNULL(PrintMode,1) NOT IN (1,2)")
        }
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab; every other character is
     * copied as is. null becomes "", so a missing name is written as an empty JSON string.
     */
    private fun jsonEscape(value: String?): String {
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

    /**
     * Rounds to three decimals. Whole results are written without a decimal point; other results
     * have trailing zeros trimmed. For example 2.0 gives "2", 1.5 gives "1.500" trimmed to "1.5",
     * 0.33333 gives "0.333", and 1.0004 rounds to 1.0 and gives "1".
     */
    private fun formatQtyForJson(v: Double): String {
        // kotlin.math.round sends ties to the even integer, so a value whose thousandths sit
        // exactly halfway goes to the even neighbour.
        val rounded = kotlin.math.round(v * 1000.0) / 1000.0
        // The % 1.0 test runs on the rounded value, so results within 0.0005 of an integer take
        // the integer branch.
        return if (rounded % 1.0 == 0.0) {
            rounded.toInt().toString()
        } else {
            String.format(Locale.US, "%.3f", rounded).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Recomputes the header from the lines that are not returned: each total is the sum of the
     * stored, already rounded line values, rounded again. An empty hold gets 0 in all three. The
     * update also sets Status 0 and LastAddTime, so every edit leaves the hold open.
     */
    private fun refreshHoldHeaderTotals(conn: Connection, holdId: Int) {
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

        // Writes the totals that syncDeskStatusAndAmount reads right after; the two must run in
        // this order on the same connection.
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

    /**
     * Copies hold state to its desk. Status is 0 when GrandTotal is 0 or less, 2 only when
     * fallbackDeskStatus is 2, and otherwise 1. Every caller here passes 1. The desk's
     * CurrentHoldID and CurrentHoldNo are written even when the status becomes 0.
     */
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
            // An unknown hold id returns silently, leaving every desk unchanged.
            if (!rs.next()) {
                return
            }
            // A hold with a NULL DeskID also returns from the whole function, from inside the use
            // block.
            val deskId = rs.getInt("DeskID").takeIf { !rs.wasNull() } ?: return
            Quad(
                deskId,
                rs.getString("HoldNo") ?: "",
                rs.getDouble("GrandTotal"),
                rs.getTimestamp("OpenTime") ?: Timestamp(System.currentTimeMillis())
            )
        }

        val orderAmount = deskInfo.third
        // For example GrandTotal 0 after deleting the last line gives 0, and GrandTotal 12.5 with
        // fallback 1 gives 1.
        val deskStatus = when {
            orderAmount <= 0.0 -> 0
            fallbackDeskStatus == 2 -> 2
            else -> 1
        }

        // OpenTime is kept if the desk already has one; otherwise the hold's open time is used, or
        // now when that is null.
        conn.prepareStatement(
            "UPDATE DeskTable SET Status=?, CurrentHoldID=?, CurrentHoldNo=?, OpenTime=ISNULL(OpenTime,?), UpdateTime=GETDATE() WHERE DeskID=?"
        ).use { ps ->
            ps.setInt(1, deskStatus)
            ps.setInt(2, holdId)
            ps.setString(3, deskInfo.second)
            ps.setTimestamp(4, deskInfo.fourth)
            ps.setInt(5, deskInfo.first)
            ps.executeUpdate()
        }
    }

    /**
     * Looks up INFORMATION_SCHEMA by table and column name only, with no schema filter, and gives
     * true when at least one row matches. Each call is one query on the caller's connection.
     */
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
            // COUNT(*) always returns one row, so reading it right after next() is fine.
            return rs.getInt(1) > 0
        }
    }

    /**
     * Rounds to two decimals, with ties going to the even cent: 10.4545 gives 10.45, and 0.125
     * gives 12.5 cents, which rounds to 12 and so 0.12.
     */
    private fun round2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0
}
