package com.valnenor.app.data

/**
 * A group of master charges; a blank displayName shows no title.
 */
data class MasterChargeGroup(
    val group: String = "",
    val displayName: String = "",
    val items: List<MasterChargeItem> = emptyList()
)
