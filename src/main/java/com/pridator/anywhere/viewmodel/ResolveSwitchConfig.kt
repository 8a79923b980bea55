/*
 * Applies the global allow-insecure setting to a switch configuration, then resolves its server
 * address.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.data.model.ProxyConfiguration

internal suspend fun VpnViewModel.resolveSwitchConfig(config: ProxyConfiguration): ProxyConfiguration =
    resolveServerAddress(applyGlobalAllowInsecure(config))
