/*
 * Collects five sign-up fields and sends them, trimmed, to Repo.register once all are non-blank.
 * On success it stores the subdomain from the server's reply in Prefs and opens login with the
 * back stack cleared. Each field is a SignUpField bound to its own remembered MutableState, and
 * the subdomain field filters characters as they are typed. While the call runs, busy disables the
 * button and swaps its label for a spinner. After a failure, error holds the server's message or a
 * fallback, shown above the button.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs
import com.valnenor.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Self-serve shop sign-up (route "register"). The server creates the workspace and its owner; the
 * workspace is then kept in Prefs.subdomain and the owner goes on to log in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun registerContent(nav: NavController) {
    // Tied to the composition, so a register call still pending is cancelled if this screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val shopName = remember { mutableStateOf("") }
    val subdomain = remember { mutableStateOf("") }
    val ownerName = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition; whitespace-only values count as empty, so a shop name of
    // "  " keeps Register disabled even though trimming would send an empty string.
    val filled = listOf(shopName, subdomain, ownerName, mobile, email).all { it.value.isNotBlank() }

    Scaffold(topBar = { TopAppBar(title = { Text("Create Workspace") }, navigationIcon = { BackNavIcon(nav) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SignUpField(shopName, "Shop name")
            // Workspace ids are lower-case letters, digits and hyphens (they become a host name).
            SignUpField(subdomain, "Workspace (subdomain)") { v -> v.lowercase().filter { it.isLetterOrDigit() || it == '-' } }
            SignUpField(ownerName, "Owner name")
            SignUpField(mobile, "Mobile", KeyboardType.Phone)
            SignUpField(email, "Email", KeyboardType.Email)
            // Present only after a failed call; pressing Register again clears it before the new
            // call starts.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    busy.value = true; error.value = null
                    // Main: the navigation after the call must run on the main thread.
                    scope.launch(Dispatchers.Main.immediate) {
                        // Every value is trimmed here; the subdomain can hold no spaces after
                        // filtering, so trimming only changes the other four.
                        val r = Repo.register(shopName.value.trim(), subdomain.value.trim(), ownerName.value.trim(),
                            mobile.value.trim(), email.value.trim())
                        // Cleared before the outcome is checked, so a failure re-enables the
                        // button with the error shown.
                        busy.value = false
                        val shop = r.data
                        // A success flag without data still counts as a failure, and r.error is
                        // preferred over the fallback text when present.
                        if (!r.success || shop == null) { error.value = r.error ?: "Could not create the workspace."; return@launch }
                        // The stored value is the subdomain the server returned, not the text
                        // typed into the field.
                        Prefs.subdomain = shop.subdomain
                        // The new workspace replaces the landing: Back from login leaves the app.
                        nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
                    }
                },
                enabled = filled && !busy.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) {
                // The button is also disabled while busy, so a second tap cannot start a second
                // register call.
                if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Register")
            }
        }
    }
}

@Composable
private fun SignUpField(
    state: MutableState<String>, label: String, keyboard: KeyboardType = KeyboardType.Text,
    filter: (String) -> String = { it },
) {
    // Every keystroke passes through filter before reaching state, so the field never shows a
    // rejected character; the default filter keeps the text unchanged.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = filter(it) }, label = { Text(label) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )
}
