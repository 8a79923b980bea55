/*
 * Tests every given proxy, with the global insecure setting applied, and merges each result into
 * the view model's map as it arrives.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.network.LatencyTester

internal suspend fun VpnViewModel.runAllLatencyTests(configs: List<ProxyConfiguration>) {
    val effective = configs.map { applyGlobalAllowInsecure(it) }
    LatencyTester.testAll(effective).collect { (id, result) ->
        _latencyResults.value = _latencyResults.value + (id to result)
    }
}
