package com.valnenor.app.ui

/**
 * A titled section bound to one service type, holding its groups in list order.
 */
internal class Sect(
    val title: String,
    val serviceType: String,
    val groups: List<Grp>
)

/** A titled group of a section's charges; a blank title shows no heading. */
internal class Grp(val title: String, val items: List<ChargeEdit>)
