/*
 * Navigation options that pop the back stack up to and including the "login" destination.
 */
package com.valnenor.app.ui

import androidx.navigation.NavOptionsBuilder

internal object LoginFinishNavigate : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("login", LoginFinishPopUpInclusive)
    }
}
