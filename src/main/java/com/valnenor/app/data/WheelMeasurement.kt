/*
 * Holds one wheel's camber, caster and toe readings, each defaulting to null.
 */
package com.valnenor.app.data

data class WheelMeasurement(
    val camber: Double? = null,
    val caster: Double? = null,
    val toe: Double? = null,
)
