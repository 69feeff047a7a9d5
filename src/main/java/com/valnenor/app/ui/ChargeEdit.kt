package com.valnenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Editable charge row; dirty when the amount or active flag differs from the original. */
internal class ChargeEdit(val id: Int, val name: String, amount: Double, active: Boolean) {
    /**
     * Amount without trailing zeros, so 49.0 shows as "49" and 49.5 as "49.5".
     */
    val origAmount = amount.toBigDecimal().stripTrailingZeros().toPlainString()
    val origActive = active
    var amount by mutableStateOf(origAmount)
    var active by mutableStateOf(active)
    var saving by mutableStateOf(false)
    /**
     * Compares text, so "049" counts as dirty against "49".
     */
    val dirty get() = amount != origAmount || active != origActive
}
