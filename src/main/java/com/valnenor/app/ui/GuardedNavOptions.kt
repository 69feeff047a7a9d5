package com.valnenor.app.ui

import androidx.navigation.NavOptionsBuilder

/** Pops back to the dashboard (keeping it) and avoids stacking duplicate destinations. */
object GuardedNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Dashboard stays on the stack, so Back from any guarded destination returns there.
        navigate.popUpTo("dashboard") { inclusive = false }
        navigate.launchSingleTop = true
    }
}
