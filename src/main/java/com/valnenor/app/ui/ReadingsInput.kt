/*
 * Holds four separate WheelInput instances, each created once with the holder.
 */
package com.valnenor.app.ui

// ===== Per-wheel input holder =====
internal class ReadingsInput {
    val fl = WheelInput()
    val fr = WheelInput()
    val rl = WheelInput()
    val rr = WheelInput()
}
