package com.valnenor.app.data

/**
 * Any of the four wheels may be null, so readings for only some wheels can be held.
 */
data class WheelAlignmentReadings(
    val FL: WheelMeasurement? = null, // Front Left
    val FR: WheelMeasurement? = null, // Front Right
    val RL: WheelMeasurement? = null, // Rear Left
    val RR: WheelMeasurement? = null, // Rear Right
)
