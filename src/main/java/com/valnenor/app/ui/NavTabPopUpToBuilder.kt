/*
 * Sets inclusive to false, so NavTabOptions pops back to "dashboard" but keeps dashboard itself on
 * the stack.
 */
package com.valnenor.app.ui

import androidx.navigation.PopUpToBuilder

object NavTabPopUpToBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = false
    }
}
