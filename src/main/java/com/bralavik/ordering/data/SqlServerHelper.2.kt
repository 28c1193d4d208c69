package com.bralavik.ordering.data

import com.bralavik.ordering.model.Category
import com.bralavik.ordering.model.Desk
import com.bralavik.ordering.model.Zone
import java.sql.Timestamp
import java.sql.Types

// Queries for zones, desks and categories, the price level lookup, and the transaction that
// moves an open hold to another desk.
class SqlServerHelper {

    /**
     * A zone with no PriceLevel gets level 1.
     */
    fun zones(): List<Zone> = connection().use { conn ->
        conn.createStatement().use { st ->
            val rs = st.executeQuery("SELECT ZonaID, ZonaName, ISNULL(PriceLevel,1) AS PriceLevel FROM Zona WHERE Enabled=1 ORDER BY SortOrder, ZonaID")
            buildList {
                while (rs.next()) add(Zone(rs.getInt(1), rs.getString(2), rs.getInt(3)))
            }
        }
    }

    /**
     * Returns 1 when the desk or its zone is missing, and raises any stored level below 1 up to 1.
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
     * A desk's busy state, hold id and total come from its newest open hold (MAX(HoldID)). The
     * total sums only lines that have not been returned and whose split is unpaid. A line with no
     * SplitNo counts as split 1.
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
        // The zone id fills both placeholders of "? IS NULL OR ... = ?". Null lists every zone,
        // and 0 matches desks with no zone.
        conn.prepareStatement(sql).use { ps ->
            if (zonaId == null) {
                ps.setNull(1, Types.INTEGER)
                ps.setNull(2, Types.INTEGER)
            } else {
                ps.setInt(1, zonaId)
                ps.setInt(2, zonaId)
            }
            val rs = ps.executeQuery()
            buildList {
                while (rs.next()) {
                    // wasNull() refers to the column read just before it, so each check must
                    // directly follow its getInt.
                    val holdId = rs.getInt("CurrentHoldID").takeIf { !rs.wasNull() }
                    val isBusy = rs.getInt("IsBusy") == 1
                    add(
                        Desk(
                            id = rs.getInt("DeskID"),
                            zonaId = rs.getInt("ZonaID").takeIf { !rs.wasNull() },
                            deskNo = rs.getString("DeskNo") ?: "",
                            status = rs.getInt("DeskStatus"),
                            currentHoldId = holdId,
                            currentTotal = rs.getDouble("CurrentTotal"),
                            openTime = rs.getString("OpenTime") ?: "",
                            zoneName = rs.getString("ZonaName") ?: "",
                            isBusy = isBusy
                        )
                    )
                }
            }
        }
    }

    /**
     * Lists only enabled, free (Status 0) desks other than the current one. The total is not
     * queried here and is always 0.0.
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
                            id = rs.getInt("DeskID"),
                            zonaId = rs.getInt("ZonaID").takeIf { !rs.wasNull() },
                            deskNo = rs.getString("DeskNo") ?: "",
                            status = rs.getInt("DeskStatus"),
                            currentHoldId = holdId,
                            currentTotal = 0.0,
                            openTime = rs.getString("OpenTime") ?: "",
                            zoneName = rs.getString("ZonaName") ?: ""
                        )
                    )
                }
            }
        }
    }

    /**
     * Moves the newest open hold of the source desk to the target and frees the source, all in one
     * transaction. A failure rolls everything back and rethrows, so neither desk is left
     * half-updated.
     */
    fun transferOpenHold(fromDeskId: Int, toDeskId: Int) {
        connection().use { conn ->
            conn.autoCommit = false
            try {
                // Only the newest open hold (highest HoldID) is moved. Any older open holds stay
                // on the source desk.
                val hold = conn.prepareStatement(
                    "SELECT TOP 1 HoldID, HoldNo, OpenTime FROM HoldHeader WHERE DeskID=? AND ISNULL(Status,0)=0 ORDER BY HoldID DESC"
                ).use { ps ->
                    ps.setInt(1, fromDeskId)
                    val rs = ps.executeQuery()
                    if (!rs.next()) null else Triple(rs.getInt("HoldID"), rs.getString("HoldNo") ?: "", rs.getTimestamp("OpenTime"))
                }
                if (hold != null) {
                    conn.prepareStatement("UPDATE HoldHeader SET DeskID=? WHERE HoldID=?").use { ps ->
                        ps.setInt(1, toDeskId)
                        ps.setInt(2, hold.first)
                        ps.executeUpdate()
                    }
                    // Keeps the target's existing OpenTime if it has one. Otherwise it takes the
                    // hold's OpenTime, or the current time when that is null.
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
                // Runs even when no open hold was found, so the source desk is always marked free.
                conn.prepareStatement(
                    "UPDATE DeskTable SET Status=0, CurrentHoldID=NULL, CurrentHoldNo=NULL, UpdateTime=GETDATE() WHERE DeskID=?"
                ).use { ps ->
                    ps.setInt(1, fromDeskId)
                    ps.executeUpdate()
                }
                if (hold != null) touchDeskForHallRefresh(conn, hold.first)
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                // Restores auto-commit before use() closes the connection, on both success and
                // failure.
                conn.autoCommit = true
            }
        }
    }

    /**
     * Categories with no Orden sort after ordered ones (999999), and ties are broken by ClaseID.
     */
    fun categories(): List<Category> = connection().use { conn ->
        conn.createStatement().use { st ->
            val rs = st.executeQuery("SELECT ClaseID, ClaseName FROM Articuloclase WHERE ISNULL(Activo,1)=1 ORDER BY ISNULL(Orden,999999), ClaseID")
            buildList { while (rs.next()) add(Category(rs.getInt(1), rs.getString(2))) }
        }
    }

}
