/*
 * Applies the global allow-insecure setting to a start configuration, then resolves its server
 * address.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.data.model.ProxyConfiguration

internal suspend fun VpnViewModel.resolveStartConfig(config: ProxyConfiguration): ProxyConfiguration =
    resolveServerAddress(applyGlobalAllowInsecure(config))
