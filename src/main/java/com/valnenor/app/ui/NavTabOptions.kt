package com.valnenor.app.ui

import androidx.navigation.NavOptionsBuilder

object NavTabOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Clear the back stack down to the dashboard, keeping the dashboard itself
        navigate.popUpTo("dashboard", NavTabPopUpToBuilder)
        // Reselecting the current tab reuses the top entry instead of stacking a duplicate copy.
        navigate.launchSingleTop = true
    }
}
