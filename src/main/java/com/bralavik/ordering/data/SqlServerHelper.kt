package com.bralavik.ordering.data

import com.bralavik.ordering.model.DbConfig
import com.bralavik.ordering.model.Desk
import com.bralavik.ordering.model.User

import java.sql.Connection
import java.sql.DriverManager

import net.sourceforge.jtds.jdbc.Driver

class SqlServerHelper(private val config: DbConfig) {
    init {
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
            val parts = raw.split(separator, limit = 2)
            host = parts[0].trim()
            port = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1433
        }
        val url = "jdbc:jtds:sqlserver://$host:$port/${config.database};useLOBs=false;loginTimeout=8;socketTimeout=8;charset=UTF-8"
        return DriverManager.getConnection(url, config.user, config.password)
    }

    fun shopName(): String {
        return connection().use { c ->
            val column = listOf("ShopName", "StoreName", "CompanyName", "Name").firstOrNull { columnExists(c, "ShopInfo", it) }
            if (column == null) return@use "BRALAVIK"
            c.createStatement().use { st ->
                val rs = st.executeQuery("SELECT TOP 1 ISNULL($column,'') FROM ShopInfo")
                if (rs.next()) rs.getString(1)?.takeIf { it.isNotBlank() } ?: "BRALAVIK" else "BRALAVIK"
            }
        }
    }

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
            if (logoColumn != null && logoColumn.isNotBlank()) selects.add("$logoColumn AS logo") else selects.add("CAST(NULL AS VARBINARY(MAX)) AS logo")

            c.createStatement().use { st ->
                val rs = st.executeQuery("SELECT TOP 1 ${selects.joinToString(", ")} FROM ShopInfo")
                if (!rs.next()) return@use ShopHeaderInfo("BRALAVIK")
                val shop1 = rs.getString("shop_name").orEmpty().ifBlank { "BRALAVIK" }
                val shop2 = rs.getString("shop_name2").orEmpty()
                val cif = rs.getString("cif").orEmpty()
                val address = rs.getString("address").orEmpty()
                val post = rs.getString("post_code").orEmpty()
                val city = rs.getString("city").orEmpty()
                val province = rs.getString("province").orEmpty()
                val addr = listOf(post, city, province).filter { it.isNotBlank() }.joinToString(" ")
                val phone = rs.getString("phone").orEmpty()
                val email = rs.getString("email").orEmpty()
                val contact = listOf(phone, email).filter { it.isNotBlank() }.joinToString(" ")
                val footer = rs.getString("footer_quotation").orEmpty()
                val logo = rs.getBytes("logo")
                ShopHeaderInfo(shop1, shop2, cif, address, addr, contact, footer, logo)
            }
        }
    }

    private fun firstExisting(c: Connection, vararg names: String): String? = names.firstOrNull { columnExists(c, "ShopInfo", it) }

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
                if (!rs.next()) return@use null
                Desk(
                    deskId = rs.getInt("DeskID"),
                    zonaId = rs.getInt("ZonaID").let { if (rs.wasNull()) null else it },
                    deskNo = rs.getString("DeskNo").orEmpty(),
                    status = rs.getInt("DeskStatus"),
                    currentHoldId = rs.getInt("CurrentHoldID").let { if (rs.wasNull()) null else it },
                    0.0,
                    openTime = rs.getString("OpenTime").orEmpty(),
                    zonaName = rs.getString("ZonaName").orEmpty()
                )
            }
        }
    }

    fun testConnection(): String {
        return connection().use { c ->
            c.prepareStatement("SELECT DB_NAME()").use { st ->
                val rs = st.executeQuery()
                rs.next()
                "连接成功：${rs.getString(1) ?: config.database}"
            }
        }
    }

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

}
