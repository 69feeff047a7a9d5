/*
 * Shows a full-screen refusal in place of an admin screen: a top bar carrying that screen's own
 * title and a back icon, then a centred lock icon, a heading and a sentence that names the blocked
 * screen.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** What an admin screen shows instead of itself to a user without the admin role. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotAuthorizedScreen(nav: NavController, title: String) {
    // The top bar keeps the caller's title, so the user still sees which screen refused them, and
    // BackNavIcon(nav) gives the way out.
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { BackNavIcon(nav) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description is null because the icon is decorative; the heading below
            // carries the meaning for accessibility services.
            Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(12.dp))
            Text("Not authorized", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            // Reuses title in the sentence, so a title of "Settings" gives "Settings is only
            // available to the shop owner."; centred so wrapped lines stay under the icon.
            Text(
                "$title is only available to the shop owner.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
