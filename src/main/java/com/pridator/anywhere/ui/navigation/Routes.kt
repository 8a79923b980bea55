package com.pridator.anywhere.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.serialization.Serializable

/** A tab of the bottom bar: its title, the route it opens and its two icons. */
data class TopLevelRoute(
    @StringRes val titleResId: Int,
    val route: Any,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)

@Serializable
object HomeRoute

@Serializable
object ProxiesRoute

@Serializable
object ChainsRoute

@Serializable
object SettingsRoute
