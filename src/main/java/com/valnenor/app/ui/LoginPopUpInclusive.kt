/*
 * Sets inclusive so the popUpTo target leaves the back stack as well.
 */
package com.valnenor.app.ui

import androidx.navigation.PopUpToBuilder

internal object LoginPopUpInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
