/*
 * Callback that pops the back stack, discarding popBackStack's Boolean result.
 */
package com.valnenor.app.ui

import androidx.navigation.NavController

internal class PopBackAction(private val nav: NavController) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
