/*
 * Builds the app's top-level navigation shell. AppNav creates one NavController and shares it with
 * the scaffold's bottom bar, the menu sheet and the NavHost, whose graph comes from AppNavGraph.
 * Session flags trigger navigation to the subscription screen and to a pending deep-link route,
 * and each route change is reported to Analytics. The bar shows only on routes in BAR_ROUTES. The
 * bar tabs and the menu sheet both go through navTab, so tab switches keep saved state under the
 * dashboard entry. Guarded lets a screen send the user to the dashboard when its caller-supplied
 * permission is false.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first

import com.valnenor.app.core.Analytics
import com.valnenor.app.core.Prefs
import com.valnenor.app.core.Session

// Screens that show the bottom nav bar.
private val BAR_ROUTES = setOf("dashboard", "new_job", "bills", "mis", "customers", "masters", "categories_editor", "settings")

@Composable
fun AppNav() {
    // The controller is remembered so it survives recomposition, and every effect and callback
    // below captures this same instance.
    val controller = rememberNavController()

    // An expired subscription sends the user to the subscription screen.
    LaunchedEffect(Session.subscriptionExpired) {
        // The effect is keyed on the flag, so it reruns only when the value changes, and a false
        // value does nothing. launchSingleTop stops repeated expiry signals from stacking several
        // subscribe screens.
        if (Session.subscriptionExpired) controller.navigate("subscribe") { launchSingleTop = true }
    }
    // Notification deep link: open the target screen when logged in, then
    // clear the pending route either way.
    LaunchedEffect(Session.pendingRoute) {
        val route = Session.pendingRoute ?: return@LaunchedEffect
        // A cold-start link is read before NavHost has set its graph: wait for its first entry.
        controller.currentBackStackEntryFlow.first()
        // When not logged in, the route is not navigated to and is not kept, because the next line
        // clears it either way.
        if (Prefs.isLoggedIn) controller.navigate(route) { launchSingleTop = true }
        // Clearing the route changes the effect key, so the effect restarts once with null and
        // returns at the elvis.
        Session.pendingRoute = null
    }

    val entry by controller.currentBackStackEntryAsState()
    // The route is null until the graph has its first entry. Null is not in BAR_ROUTES, so the bar
    // stays hidden and no analytics event is sent.
    val route = entry?.destination?.route
    val showBar = route in BAR_ROUTES

    // Tag every screen view for analytics.
    LaunchedEffect(route) { if (route != null) Analytics.screen(route) }

    // Local UI state only: it resets if AppNav leaves composition.
    var menuOpen by remember { mutableStateOf(false) }

    Scaffold(
        bottomBar = {
            if (showBar) BottomBar(
                route = route,
                onTab = { r -> navTab(controller, r) },
                onMenu = { menuOpen = true },
            )
        },
    ) { padding ->
        NavHost(
            navController = controller,
            startDestination = "splash",
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            builder = AppNavGraph(controller),
        )
    }

    // The sheet is composed outside the Scaffold, so it overlays the whole screen. Picking an item
    // closes it before navigating.
    if (menuOpen) {
        MenuSheet(
            onDismiss = { menuOpen = false },
            onNavigate = { r -> menuOpen = false; navTab(controller, r) },
        )
    }
}

/**
 * The route is used only to mark the selected tab. Bar routes reached from the menu, such as
 * customers or settings, show the bar with no tab selected.
 */
@Composable
private fun BottomBar(route: String?, onTab: (String) -> Unit, onMenu: () -> Unit) {
    // Technicians lose the MIS tab: the same rule (Roles.kt) that guards the MIS route.
    val isTech = !canViewReports()
    NavigationBar {
        NavigationBarItem(selected = route == "dashboard", onClick = { onTab("dashboard") },
            icon = { Icon(Icons.Filled.Home, null) }, label = { Text("Dashboard") })
        NavigationBarItem(selected = route == "new_job", onClick = { onTab("new_job") },
            icon = { Icon(Icons.Filled.AddCircle, null) }, label = { Text("New Job") })
        NavigationBarItem(selected = route == "bills", onClick = { onTab("bills") },
            icon = { Icon(Icons.Filled.Receipt, null) }, label = { Text("Bills") })
        if (!isTech) {
            NavigationBarItem(selected = route == "mis", onClick = { onTab("mis") },
                icon = { Icon(Icons.Filled.BarChart, null) }, label = { Text("MIS") })
        }
        // The Menu item is never marked selected, and tapping it opens the sheet instead of
        // navigating.
        NavigationBarItem(selected = false, onClick = onMenu,
            icon = { Icon(Icons.Filled.Menu, null) }, label = { Text("Menu") })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuSheet(onDismiss: () -> Unit, onNavigate: (String) -> Unit) {
    // Customers is listed for every user, while the other three items depend on isAdminRole(),
    // which is read when the sheet is composed.
    val isAdmin = isAdminRole()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        ) {
            MenuItem(Icons.Filled.People, "Customers") { onNavigate("customers") }
            if (isAdmin) {
                MenuItem(Icons.Filled.Tune, "Price Masters") { onNavigate("masters") }
                MenuItem(Icons.Filled.Category, "Categories") { onNavigate("categories_editor") }
                MenuItem(Icons.Filled.Settings, "Settings") { onNavigate("settings") }
            }
        }
    }
}

@Composable
private fun MenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target and ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Switch between bottom-bar tabs without piling up back-stack entries. */
internal fun navTab(nav: NavHostController, route: String) {
    // Tapping the tab you are already on does nothing. For example, Bills while on bills skips the
    // pop-and-save below.
    if (nav.currentDestination?.route == route) return
    nav.navigate(route) {
        // Popping to dashboard with saveState keeps the stack at dashboard plus one tab. For
        // example, dashboard → bills → mis leaves dashboard, mis; bills' state is saved and
        // restored by restoreState when you return to it.
        popUpTo("dashboard") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Role gate: renders [content] only when [allowed], otherwise sends the
 * user back to the dashboard.
 */
@Composable
internal fun Guarded(allowed: Boolean, nav: NavController, content: @Composable () -> Unit) {
    if (allowed) content()
    else LaunchedEffect(Unit) {
        // Runs once when the denied screen enters composition. Popping dashboard inclusively and
        // then pushing it again removes the denied screen and everything above the old dashboard
        // entry.
        nav.navigate("dashboard") { popUpTo("dashboard") { inclusive = true } }
    }
}
