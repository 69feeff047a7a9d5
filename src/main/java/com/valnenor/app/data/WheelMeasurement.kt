package com.valnenor.app.data

/**
 * Each reading is nullable, so a wheel can carry any subset of camber, caster and toe.
 */
data class WheelMeasurement(
    val Camber: Double? = null,
    val Caster: Double? = null,
    val Toe: Double? = null,
)
