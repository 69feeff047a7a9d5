package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.data.MisReport
import com.valnenor.app.data.Repo

/** The periods the bills screen knows, as the server names them. */
private val PERIODS = listOf("today" to "Today", "yesterday" to "Yesterday", "month" to "This Month")

/** MIS report for a chosen period; AppNavGraph keeps technicians away (canViewReports). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MisScreen(nav: NavController) {
    val period = remember { mutableStateOf("today") }
    val report = remember { mutableStateOf<MisReport?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Reloads whenever another period is picked; the old figures are cleared so they are never
    // shown under the new period's chip.
    LaunchedEffect(period.value) {
        loading.value = true; report.value = null; error.value = null
        val r = Repo.mis(period.value)
        loading.value = false
        if (r.success && r.data != null) report.value = r.data else error.value = r.error ?: "Could not load the report."
    }

    Scaffold(topBar = { TopAppBar(title = { Text("MIS Reports") }, navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.Filled.ArrowBack, "Back") } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PERIODS.forEach { (p, label) ->
                    FilterChip(selected = period.value == p, onClick = { period.value = p }, label = { Text(label) })
                }
            }
            OfflineNotice()
            val m = report.value
            when {
                loading.value -> CircularProgressIndicator()
                m == null -> Text(error.value ?: "", color = MaterialTheme.colorScheme.error)
                else -> Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        MisRow("Bills", "${m.billCount}")
                        MisRow("Total", "₹${fmtNum(m.grandTotal)}", bold = true)
                        MisRow("Paid", "₹${fmtNum(m.paidTotal)}")
                        MisRow("Pending", "₹${fmtNum(m.pendingTotal)}")
                        MisRow("Cancelled bills", "${m.cancelledCount}", divider = false)
                    }
                }
            }
        }
    }
}

@Composable
private fun MisRow(label: String, value: String, bold: Boolean = false, divider: Boolean = true) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            color = if (bold) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
    }
    if (divider) HorizontalDivider()
}
