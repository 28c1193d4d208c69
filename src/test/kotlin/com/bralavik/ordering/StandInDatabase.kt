/*
 * Test helpers: start a local database server with the app schema and, by default, the example
 * rows; build a DbConfig that points at it; run raw SQL for setup and assertions.
 */
package com.bralavik.ordering

import com.bralavik.ordering.model.DbConfig
import standin.sqlserver.TdsServer
import java.nio.file.Path

/** A fresh SQL Server stand-in on 127.0.0.1 with the schema and, unless asked otherwise, the example data. */
fun startDatabase(exampleData: Boolean = true): TdsServer {
    val server = TdsServer(0, "Bralavik_Restaurante", "sa", "secret", Path.of("src/main/sql/schema.sql"))
    if (exampleData) server.runScript(Path.of("stubs/example-data.sql"))
    return server
}

/**
 * The host takes the "address,port" form that SQL Server clients accept, using the port the server
 * reports.
 */
fun TdsServer.config(password: String = "secret") = DbConfig("127.0.0.1,${port()}", "Bralavik_Restaurante", "sa", password)

fun TdsServer.query(sql: String): List<List<Any?>> = h2().use { c ->
    c.createStatement().use { st ->
        val rs = st.executeQuery(sql)
        // Each row becomes a list of its column values, read by 1-based column index.
        buildList { while (rs.next()) add((1..rs.metaData.columnCount).map { rs.getObject(it) }) }
    }
}

fun TdsServer.update(sql: String) = h2().use { c -> c.createStatement().use { it.executeUpdate(sql) } }
