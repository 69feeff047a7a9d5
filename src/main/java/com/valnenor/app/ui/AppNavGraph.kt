package com.valnenor.app.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Routing-only NavGraph: each route composes its screen with the shared [nav] controller.
 * The MIS route is only shown to users who may view reports.
 */
class AppNavGraph(private val nav: NavHostController) : (NavGraphBuilder) -> Unit {
    /**
     * Route strings here must match the ones passed by the bottom bar and menu sheet actions, or
     * navigation to them fails at runtime.
     */
    override fun invoke(navGraph: NavGraphBuilder) {
        navGraph.composable("splash") { SplashScreen(nav) }
        navGraph.composable("subdomain") { subdomainContent(nav) }
        navGraph.composable("register") { registerContent(nav) }
        navGraph.composable("login") { LoginScreen(nav) }
        navGraph.composable("dashboard") { DashboardScreen(nav) }
        navGraph.composable("new_job") { NewJobScreen(nav) }
        navGraph.composable("bills") { BillsScreen(nav) }
        navGraph.composable("customers") { CustomersScreen(nav) }
        // Guarded receives the permission result read when this destination composes, so the check
        // repeats on every visit, not once at graph build.
        navGraph.composable("mis") { Guarded(canViewReports(), nav) { MisScreen(nav) } }
        navGraph.composable("masters") { MastersScreen(nav) }
        navGraph.composable("settings") { SettingsScreen(nav) }
        navGraph.composable("categories_editor") { CategoriesScreen(nav) }
        navGraph.composable("subscribe") { SubscribeScreen(nav) }
        // The id argument is parsed as a Long (a non-numeric path segment will not match this
        // route) and handed to the screen as the Int bill id.
        navGraph.composable(
            "bill/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { e -> BillDetailScreen(nav, e.arguments!!.getLong("id").toInt()) }
    }
}
