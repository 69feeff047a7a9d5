/*
 * Sets inclusive so the popUpTo target is popped along with everything above.
 */
package com.valnenor.app.ui

import androidx.navigation.PopUpToBuilder

internal object LoginPopUpInclusiveAlt : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
