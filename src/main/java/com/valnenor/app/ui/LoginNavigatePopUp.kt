/*
 * Navigation options that clear the back stack up to and including the "login" route.
 */
package com.valnenor.app.ui

import androidx.navigation.NavOptionsBuilder

internal object LoginNavigatePopUp : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("login", LoginPopUpInclusive)
    }
}
