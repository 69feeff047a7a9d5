/*
 * Lets the user name an existing workspace, stores it in Prefs.subdomain and opens login with the
 * whole back stack popped. The field starts from the subdomain already saved, or empty, and uses
 * the same lowercase letter, digit and hyphen filter as sign-up. Continue is enabled as soon as
 * the field holds any character.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs

/** Sign in to an existing workspace (route "subdomain"): keep its subdomain, then log in. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun subdomainContent(nav: NavController) {
    // Prefs is read once, on first composition; after that, remember keeps the user's edits across
    // recompositions.
    var sub by remember { mutableStateOf(Prefs.subdomain.orEmpty()) }
    Scaffold(topBar = {
        // Reached from Subscribe's "Change tenant" this is the only entry, with nothing to go back to.
        TopAppBar(title = { Text("Sign In") }, navigationIcon = { if (nav.previousBackStackEntry != null) BackNavIcon(nav) })
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Enter your workspace", style = MaterialTheme.typography.titleMedium)
            // For example, "Other Shop" becomes "othershop"; because spaces are dropped, any
            // non-empty value is also non-blank.
            OutlinedTextField(
                value = sub, onValueChange = { v -> sub = v.lowercase().filter { it.isLetterOrDigit() || it == '-' } },
                label = { Text("Workspace (subdomain)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            // Saves the filtered text as it stands, with no server check on this screen; popping
            // up to the graph id inclusive leaves login as the only back-stack entry.
            Button(
                onClick = {
                    Prefs.subdomain = sub
                    nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
                },
                enabled = sub.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { Text("Continue") }
        }
    }
}
