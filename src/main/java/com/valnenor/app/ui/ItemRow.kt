/*
 * Holds one row's name, quantity and price as observable Compose state, all kept as strings.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Constructor arguments only seed each state's initial value.
 */
class ItemRow(name: String = "", qty: String = "1", price: String = "") {
    var name by mutableStateOf(name)
    var qty by mutableStateOf(qty)
    var price by mutableStateOf(price)
}
