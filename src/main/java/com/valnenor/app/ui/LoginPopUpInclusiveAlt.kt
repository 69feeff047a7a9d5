package com.valnenor.app.ui

import androidx.navigation.PopUpToBuilder

/**
 * Same inclusive pop as LoginPopUpInclusive, so the "login" entry is removed too.
 */
internal object LoginPopUpInclusiveAlt : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
