/*
 * Makes a popUpTo inclusive, so the target destination is removed along with entries above it.
 */
package com.valnenor.app.ui

import androidx.navigation.PopUpToBuilder

internal object LoginFinishPopUpInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
