/*
 * Builds the app's root UI: a Scaffold whose bottom bar lists four top-level tabs and whose body
 * is a NavHost that maps each route type to its screen. Every screen receives the same
 * VpnViewModel instance, so all tabs share its state. The bar observes the current back stack
 * entry as Compose state, so the highlighted tab recomposes whenever navigation changes. Tab taps
 * call navController.navigate with options that keep one copy of each tab and bring back its saved
 * state.
 */
package com.pridator.anywhere.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pridator.anywhere.R
import com.pridator.anywhere.ui.home.HomeScreen
import com.pridator.anywhere.ui.proxy.ChainListScreen
import com.pridator.anywhere.ui.proxy.ProxyListScreen
import com.pridator.anywhere.ui.settings.SettingsScreen
import com.pridator.anywhere.viewmodel.VpnViewModel

@Composable
fun AppNavigation(viewModel: VpnViewModel) {
    val navController = rememberNavController()

    // Each entry holds a title string resource, the route object, and the icons for the selected
    // and unselected states; the list order is the order of the tabs in the bar. The chains tab
    // uses the same Link icon for both states.
    val topLevelRoutes = listOf(
        TopLevelRoute(R.string.home, HomeRoute, Icons.Filled.Home, Icons.Outlined.Home),
        TopLevelRoute(R.string.proxies, ProxiesRoute, ImageVector.vectorResource(R.drawable.ic_network_filled), ImageVector.vectorResource(R.drawable.ic_network_outlined)),
        TopLevelRoute(R.string.chains, ChainsRoute, Icons.Filled.Link, Icons.Filled.Link),
        TopLevelRoute(R.string.settings, SettingsRoute, Icons.Filled.Settings, Icons.Outlined.Settings),
    )

    Scaffold(
        bottomBar = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentDestination = navBackStackEntry?.destination

            NavigationBar {
                topLevelRoutes.forEach { topRoute ->
                    // A tab is selected when any destination in the current hierarchy matches its route type
                    val selected = currentDestination?.hierarchy?.any {
                        // The match is made on the route's class and not on an instance, so a
                        // destination counts as this tab whatever arguments its route object
                        // carries.
                        it.hasRoute(topRoute.route::class)
                    } == true

                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(topRoute.route) {
                                // Popping back to the graph's start destination (HomeRoute) before
                                // each tab switch keeps tabs from piling up: going Home, then
                                // Proxies, then Chains leaves Home below Chains, so Back returns
                                // to Home. saveState keeps the state of the destinations popped
                                // here.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // launchSingleTop stops a second copy being pushed when the
                                // current tab is tapped again, and restoreState brings back what
                                // saveState stored when this tab was last popped.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                if (selected) topRoute.selectedIcon else topRoute.unselectedIcon,
                                contentDescription = stringResource(topRoute.titleResId),
                            )
                        },
                        label = { Text(stringResource(topRoute.titleResId)) },
                    )
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
        ) {
            // HomeScreen receives innerPadding and handles it itself, while the other three
            // screens get it applied by a wrapping Box.
            composable<HomeRoute> {
                HomeScreen(viewModel, innerPadding)
            }
            composable<ProxiesRoute> {
                // The padding keeps the content clear of the bottom bar, and TopStart pins the
                // screen to the top-left of the padded area.
                Box(modifier = Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    ProxyListScreen(viewModel)
                }
            }
            composable<ChainsRoute> {
                Box(modifier = Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    ChainListScreen(viewModel)
                }
            }
            composable<SettingsRoute> {
                Box(modifier = Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    SettingsScreen(viewModel)
                }
            }
        }
    }
}
