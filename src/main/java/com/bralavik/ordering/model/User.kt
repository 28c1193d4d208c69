/*
 * Holds a user's numeric id, login name and full name.
 */
package com.bralavik.ordering.model

data class User(
    val userId: Int,
    val loginName: String,
    val fullName: String
)
