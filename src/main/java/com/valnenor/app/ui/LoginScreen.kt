package com.valnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Analytics
import com.valnenor.app.core.Prefs
import com.valnenor.app.data.Repo
import com.valnenor.app.data.UserItem
import com.valnenor.app.messaging.Push
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val PIN_LENGTH = 4

/**
 * MPIN login (route "login"): pick one of the workspace's users, then set an MPIN (first time) or
 * enter it. An unpaid shop answers 402 to the user list, which sends AppNav to "subscribe".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf<List<UserItem>?>(null) }
    var picked by remember { mutableStateOf<UserItem?>(null) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Loaded again on each return to the list, so a just-set MPIN shows as configured.
    LaunchedEffect(picked == null) {
        if (picked != null) return@LaunchedEffect
        val r = Repo.getUsers()
        if (r.success) users = r.data.orEmpty() else error = r.error
    }
    val onPick: (UserItem) -> Unit = { picked = it; pin = ""; confirm = ""; error = null }
    // A refusal (wrong MPIN, server error) is shown and the user stays here to try again.
    val onResult: (String) -> Unit = { busy = false; error = it; pin = ""; confirm = "" }

    Scaffold(topBar = { TopAppBar(title = { Text(Prefs.subdomain ?: "Sign In") }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val user = picked
            if (user == null) {
                Text("Who is signing in?", style = MaterialTheme.typography.titleMedium)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val list = users
                if (list == null && error == null) CircularProgressIndicator()
                if (list != null) LazyColumn(Modifier.weight(1f)) {
                    items(
                        list.size,
                        key = UserPickerKeyAt({ it.id }, list),
                        contentType = UserPickerContentTypeAt(UserPickerNullContentType, list),
                    ) { i ->
                        val u = list[i]
                        ListItem(
                            headlineContent = { Text(u.name) },
                            supportingContent = { if (!u.mpinConfigured) Text("Set up MPIN") },
                            modifier = Modifier.clickable(onClick = PickUserClick(onPick, u)),
                        )
                        HorizontalDivider()
                    }
                }
                TextButton(onClick = { nav.navigate("subdomain") }) { Text("Change workspace") }
            } else {
                val setup = !user.mpinConfigured
                Text(user.name, style = MaterialTheme.typography.titleMedium)
                Text(if (setup) "Choose a $PIN_LENGTH-digit MPIN" else "Enter your MPIN")
                PinField(pin, if (setup) "New MPIN" else "MPIN") { pin = it; error = null }
                if (setup) PinField(confirm, "Confirm MPIN") { confirm = it; error = null }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        if (setup && pin != confirm) { error = "The MPINs do not match."; return@Button }
                        busy = true; error = null
                        if (setup) scope.launch { setPinAndFinish(user, pin, onResult, scope, nav) }
                        else finishLogin(scope, user, nav, pin, onResult)
                    },
                    enabled = !busy && pin.length == PIN_LENGTH && (!setup || confirm.length == PIN_LENGTH),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) {
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text(if (setup) "Set MPIN" else "Log in")
                }
                TextButton(onClick = { picked = null; error = null }) { Text("Choose another user") }
            }
        }
    }
}

@Composable
private fun PinField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = { v -> onChange(v.filter(Char::isDigit).take(PIN_LENGTH)) },
        label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Logs [user] in with [pin]. On success: the token, user name and role go to Prefs, analytics is
 * tagged, the push token is registered and the dashboard replaces login on the back stack
 * ([LoginFinishNavigate]). On failure [onResult] gets the server's message.
 */
internal fun finishLogin(scope: CoroutineScope, user: UserItem, nav: NavController, pin: String, onResult: (String) -> Unit) {
    // Main: the navigation after the call must run on the main thread.
    scope.launch(Dispatchers.Main.immediate) {
        val r = Repo.login(user.id, pin)
        val login = r.data
        if (!r.success || login == null) { onResult(r.error ?: "Login failed."); return@launch }
        Prefs.token = login.token
        Prefs.userName = login.userName
        Prefs.role = login.role
        Analytics.setUser(Prefs.subdomain, login.role)
        Push.registerToken()
        nav.navigate("dashboard", LoginFinishNavigate)
    }
}
