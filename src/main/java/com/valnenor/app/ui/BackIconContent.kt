/*
 * Composable back button that pops the given NavController's back stack when tapped, and fits any
 * slot expecting a no-argument composable lambda.
 */
package com.valnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

private class BackIconContent(
    private val nav: NavController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The Boolean from popBackStack is ignored, so a tap with nothing to pop does nothing.
        IconButton(
            onClick = { nav.popBackStack() },
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") },
        )
    }
}
