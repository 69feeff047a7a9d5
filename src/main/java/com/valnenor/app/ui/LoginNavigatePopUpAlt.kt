/*
 * Pops the back stack to "login" like LoginNavigatePopUp, using LoginPopUpInclusiveAlt to make the
 * pop inclusive.
 */
package com.valnenor.app.ui

import androidx.navigation.NavOptionsBuilder

internal object LoginNavigatePopUpAlt : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("login", LoginPopUpInclusiveAlt)
    }
}
