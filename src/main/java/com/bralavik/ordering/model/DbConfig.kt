/*
 * Immutable set of four strings giving a database host, database name, user and password.
 */
package com.bralavik.ordering.model

data class DbConfig(
    val host: String,
    val database: String,
    val user: String,
    val password: String,
)
