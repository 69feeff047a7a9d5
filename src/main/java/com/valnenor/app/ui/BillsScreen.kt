/*
 * Renders a bills list: a pending-settlement section with Cash and UPI buttons, then collapsible
 * time groups with counts and totals. On first composition refresh loads the pending bills and the
 * bill index into remembered state, and the groups are derived from that index. A group's bills
 * are fetched only on its first expand and kept in groupBills. Settling goes through settle, which
 * calls Repo.settle and on success clears the expand state and cache, then calls refresh again;
 * the UPI path first sets upiBill to show UpiQrDialog, and its onPaid settles with "UPI".
 */
package com.valnenor.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs
import com.valnenor.app.data.BillIndex
import com.valnenor.app.data.BillSummary
import com.valnenor.app.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillsScreen(nav: NavController) {
    // Coroutines launched from this scope by refresh, settle and toggle are cancelled when
    // BillsScreen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var pending by remember { mutableStateOf(listOf<BillSummary>()) }
    // Stays null until the first load completes; a null index yields no groups.
    var index by remember { mutableStateOf<BillIndex?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Holds the keys of the groups that are currently open.
    val expanded = remember { mutableStateListOf<String>() }
    // Cache of loaded rows per group key, kept across collapse and reopen until a successful
    // settle clears it.
    val groupBills = remember { mutableStateMapOf<String, List<BillSummary>>() }
    // A non-null value opens the UPI dialog for that bill.
    var upiBill by remember { mutableStateOf<BillSummary?>(null) }

    // Technicians only get the Today group.
    val isTechnician = Prefs.role == "Technician"

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { refresh(scope, { loading = it }, { pending = it }, { index = it }) }

    // Time groups with their totals; rebuilt whenever the index changes.
    val groups = remember(index) {
        val idx = index
        if (idx == null) {
            emptyList<Group>()
        } else {
            buildList {
                // Today is always the first group, for every role.
                add(Group("today", "Today", idx.todayCount, idx.todayTotal, "today"))
                if (!isTechnician) {
                    add(Group("yesterday", "Yesterday", idx.yesterdayCount, idx.yesterdayTotal, "yesterday"))
                    add(Group("month", "This Month", idx.thisMonthCount, idx.thisMonthTotal, "month"))
                    // Each month gets the key "m" plus year, "-" and month, so it has its own
                    // expand flag and cache slot.
                    idx.months.forEach { m ->
                        add(Group("m${m.year}-${m.month}", m.label, m.count, m.total, year = m.year, month = m.month))
                    }
                    // A Cancelled group appears only when at least one bill is cancelled.
                    if (idx.cancelledCount > 0) {
                        add(Group("cancelled", "Cancelled", idx.cancelledCount, idx.cancelledTotal, "cancelled"))
                    }
                }
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Bills") }, navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.Filled.ArrowBack, "Back") } }) }) { pad ->
        if (loading && index == null) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            Column(Modifier.fillMaxSize().padding(pad).padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Bills still waiting for settlement
                if (pending.isNotEmpty()) {
                    Text("Pending Settlement (${pending.size})", color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    for (b in pending) {
                        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            // Tapping a pending row opens the UPI dialog, the same as the UPI
                            // button.
                            BillRow(b) { upiBill = b }
                            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.End) {
                                // Cash settles at once with no dialog, and clears the group cache
                                // so open groups reload their rows.
                                TextButton(onClick = {
                                    settle(ctx, scope, { groupBills.clear(); expanded.clear() }, { loading = it }, { pending = it }, { index = it }, b.billId, "Cash")
                                }) { Text("Cash") }
                                TextButton(onClick = { upiBill = b }) { Text("UPI") }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Expanding a group loads its bills once and caches them.
                fun toggle(g: Group) {
                    // Collapsing keeps the cached rows, so reopening the group does no new fetch.
                    if (expanded.contains(g.key)) {
                        expanded.remove(g.key)
                        return
                    }
                    expanded.add(g.key)
                    // Only an uncached key triggers a load. A failed load stores an empty list, so
                    // that group shows no rows until a settle clears the cache.
                    if (!groupBills.containsKey(g.key)) {
                        scope.launch {
                            val r = Repo.billList(g.period, g.year, g.month)
                            groupBills[g.key] = r.data ?: emptyList()
                        }
                    }
                }

                for (g in groups) {
                    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        Column {
                            Row(
                                Modifier.fillMaxWidth().clickable { toggle(g) }.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(g.label, fontWeight = FontWeight.SemiBold)
                                    Text("${g.count} bills", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                // When the total is fractional, toInt drops the fraction: 1249.75
                                // shows as ₹1249.
                                Text("₹${g.total.toInt()}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            }
                            AnimatedVisibility(expanded.contains(g.key)) {
                                Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 6.dp)) {
                                    HorizontalDivider()
                                    // While the fetch is still running, an open group shows only
                                    // the divider.
                                    val rows = groupBills[g.key] ?: emptyList()
                                    // Grouped rows navigate to the bill's detail route, while
                                    // pending rows open the UPI dialog instead.
                                    for (b in rows) BillRow(b) { nav.navigate("bill/${b.billId}") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // UPI QR for the selected bill; confirming payment closes the dialog and settles the bill as UPI.
    upiBill?.let { b ->
        UpiQrDialog(
            amount = b.grandTotal,
            note = b.licensePlate?.let { "Bill $it" } ?: "Tyre service",
            onPaid = {
                val id = b.billId
                upiBill = null
                settle(ctx, scope, { groupBills.clear(); expanded.clear() }, { loading = it }, { pending = it }, { index = it }, id, "UPI")
            },
            onDismiss = { upiBill = null }
        )
    }
}

/**
 * Draws one bill line: a status dot, the name and details, the amount and bill number, and actions
 * for bills that are not cancelled.
 */
@Composable
private fun BillRow(b: BillSummary, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Cancelled takes precedence over paid, so a bill flagged as both gets the error colour.
        val dotColor = when {
            b.isCancelled -> MaterialTheme.colorScheme.error
            b.isPaid -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.tertiary
        }
        Box(Modifier.size(8.dp)) {
            Badge(containerColor = dotColor) { }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Falls back from customer name to licence plate to "Unknown".
            Text(b.customerName ?: b.licensePlate ?: "Unknown", fontWeight = FontWeight.Medium)
            // Only non-null parts are joined: a plate "P" and method "Cash" give "P · Cash", and a
            // bill with neither and not cancelled gives an empty line.
            val detail = listOfNotNull(b.licensePlate, b.settlementMethod, if (b.isCancelled) "Cancelled" else null).joinToString(" · ")
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("₹${b.grandTotal.toInt()}", fontWeight = FontWeight.SemiBold)
            Text("#${b.billNumber}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        // Bill actions for every bill that isn't cancelled.
        if (!b.isCancelled) {
            Spacer(Modifier.width(8.dp))
            // A missing plate is passed as an empty string.
            BillActions(b.billId, b.billNumber, b.licensePlate ?: "", b.grandTotal, compact = true)
        }
    }
}

// Reloads the pending list and the bill index.
private fun refresh(scope: CoroutineScope, setLoading: (Boolean) -> Unit, setPending: (List<BillSummary>) -> Unit, setIndex: (BillIndex?) -> Unit) {
    // Loading is set before the launch, so the next recomposition already sees it. The two fetches
    // run one after the other, pending bills first and then the index. A failed pending fetch
    // becomes an empty list, and a failed index fetch becomes null.
    setLoading(true); scope.launch {
        setPending(Repo.pendingBills().data ?: emptyList())
        setIndex(Repo.billIndex().data)
        // Cleared only after both fetches return.
        setLoading(false)
    }
}

// Settle a bill. On success drop every cached group so the rows re-query, then pull fresh; a
// failure is shown as a toast.
private fun settle(ctx: Context, scope: CoroutineScope, clear: () -> Unit, setLoading: (Boolean) -> Unit, setPending: (List<BillSummary>) -> Unit, setIndex: (BillIndex?) -> Unit, id: Int, method: String) {
    scope.launch {
        // Suspends until the server answers. The screen state changes only after that answer.
        val r = Repo.settle(id, method)
        if (r.success) {
            clear()
            // Starts a new coroutine in the same scope instead of waiting for it, so this
            // coroutine ends right after the reload begins.
            refresh(scope, setLoading, setPending, setIndex)
        } else showFailure(ctx, r.error ?: "Could not settle the bill.")
    }
}
