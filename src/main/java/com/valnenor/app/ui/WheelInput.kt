/*
 * Holds camber, caster and toe as Compose string state, each empty at first, so readers recompose
 * on change.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WheelInput {
    var camber by mutableStateOf("")
    var caster by mutableStateOf("")
    var toe by mutableStateOf("")
}
