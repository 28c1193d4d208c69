/*
 * Immutable pair of a numeric category id and its display name.
 */
package com.bralavik.ordering.model

data class Category(
    val claseId: Int,
    val claseName: String,
)
