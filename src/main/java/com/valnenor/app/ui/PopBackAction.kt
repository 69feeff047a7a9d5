package com.valnenor.app.ui

/**
 * Pops one back-stack entry each time it is invoked.
 */
internal class PopBackAction(private val nav: androidx.navigation.NavController) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
