/*
 * Shows the expired-subscription screen with three ways out: renew in the external browser, log
 * out, or switch tenant. When first composed, it resets Session.subscriptionExpired. The log-out
 * and switch-tenant actions first change stored Prefs, then replace the whole back stack with the
 * login or subdomain route, so Back cannot return here. Renewing leaves the back stack as it is.
 */
package com.valnenor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.Network

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscribeScreen(nav: NavController) {
    // The context is read here, in composable scope, because composition locals cannot be read
    // inside the onClick lambdas that need it.
    val ctx = LocalContext.current
    // Clear the expired flag once this screen is shown.
    LaunchedEffect(Unit) { Session.subscriptionExpired = false }

    Scaffold(topBar = { TopAppBar(title = { Text("Subscription") }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null contentDescription, accessibility services treat the icon as decorative
            // and skip it.
            Icon(
                Icons.Default.Warning, contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(16.dp))
            Text("Subscription expired", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "Renew your Northwind subscription to continue. " +
                    "Payment opens in your browser, then return to the app.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            Button(
                onClick = { openRenew(ctx) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { Text("🔄 Renew subscription", fontWeight = FontWeight.SemiBold) }

            Spacer(Modifier.height(10.dp))

            // Prefs.logout runs before navigating, so the login route is composed after the stored
            // state has changed.
            OutlinedButton(
                onClick = { Prefs.logout(); resetTo(nav, "login") },
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("Log out") }

            Spacer(Modifier.height(4.dp))

            // Same pattern as log out, but clears only the tenant and restarts at subdomain entry.
            TextButton(
                onClick = { Prefs.clearTenant(); resetTo(nav, "subdomain") },
            ) { Text("Change tenant / company") }
        }
    }
}

/**
 * Opens /App/Subscribe on the tenant's server in the external browser: Network's base URL, i.e.
 * the domain as-is over http when it carries a port, otherwise https with the subdomain prefixed.
 */
private fun openRenew(ctx: Context) {
    // runCatching swallows any failure from startActivity, such as no app being able to handle the
    // URL, so the tap does nothing instead of crashing.
    runCatching {
        // The path is appended directly to baseUrl, so baseUrl must end with a slash, or the path
        // would fuse with the host or port.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Network.baseUrl()}App/Subscribe")))
    }
}

/**
 * Pops every destination up to and including the graph root, then pushes the route, so it becomes
 * the only entry on the back stack.
 */
private fun resetTo(nav: NavController, route: String) {
    nav.navigate(route) {
        popUpTo(nav.graph.id) { inclusive = true }
    }
}
