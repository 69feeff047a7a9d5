/*
 * Keyed, labelled count and total; period, year and month default to null.
 */
package com.valnenor.app.ui

data class Group(
    val key: String,
    val label: String,
    val count: Int,
    val total: Double,
    val period: String? = null,
    val year: Int? = null,
    val month: Int? = null,
)
