package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session
import com.valnenor.app.data.DashboardData
import com.valnenor.app.data.Repo
import kotlinx.coroutines.launch

/**
 * Home tab: today's jobs and takings and the pending bills, as the server computes them from the
 * bills. Holds the app's logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<DashboardData?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Figures already shown stay on screen while a reload runs or when it fails.
    val load = {
        loading.value = true
        scope.launch {
            val r = Repo.dashboard()
            loading.value = false
            if (r.success && r.data != null) { data.value = r.data; error.value = null }
            else error.value = r.error ?: "Could not load the dashboard."
        }
        Unit
    }
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = {
        TopAppBar(
            title = { BrandLogo(Modifier.height(32.dp)) { Text("ValneNor") } },
            actions = {
                IconButton(onClick = load) { Icon(Icons.Filled.Refresh, "Refresh") }
                IconButton(onClick = {
                    Prefs.logout()
                    // The whole back stack goes, so Back cannot return to a logged-in screen.
                    nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
                }) { Icon(Icons.AutoMirrored.Filled.Logout, "Log out") }
            },
        )
    }) { pad ->
        val d = data.value
        Box(Modifier.fillMaxSize().padding(pad)) {
            when {
                loading.value && d == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                d == null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value ?: "", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = load) { Text("Retry") }
                }
                else -> Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Prefs.userName?.let { Text("Hello, $it", style = MaterialTheme.typography.titleMedium) }
                    OfflineNotice()
                    FigureCard("Today", "${d.todayCount} jobs", d.todayTotal)
                    FigureCard("Pending", "${d.pendingCount} pending", d.pendingTotal)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

@Composable
internal fun FigureCard(title: String, count: String, total: Double) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(count, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Text("₹${fmtNum(total)}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge)
        }
    }
}

/** Shown while Repo serves cached data (Session.offline), with the data's age. */
@Composable
internal fun OfflineNotice() {
    if (!Session.offline) return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Text("Offline: showing data saved ${ageText(Session.cacheAgeMillis)}", Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/** 30 s -> "just now", 5 min -> "5 min ago", 3 h -> "3 h ago", 2 days -> "2 days ago". */
internal fun ageText(ms: Long): String {
    val min = ms / 60_000
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        min < 48 * 60 -> "${min / 60} h ago"
        else -> "${min / (24 * 60)} days ago"
    }
}
