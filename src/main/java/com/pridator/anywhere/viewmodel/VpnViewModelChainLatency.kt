/*
 * Latency-tests resolved chain configurations and publishes each result under its chain id as
 * results arrive.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.network.LatencyTester

import java.util.UUID

internal suspend fun VpnViewModel.collectChainLatencies(resolvedChains: List<Pair<UUID, ProxyConfiguration>>) {
    val configs = resolvedChains.map { (_, cfg) -> applyGlobalAllowInsecure(cfg) }
    // Maps each tested configuration id back to the id of its chain.
    val idMap = resolvedChains.associate { (uuid, cfg) -> cfg.id to uuid }
    LatencyTester.testAll(configs).collect { (configId, result) ->
        val uuid = idMap[configId] ?: return@collect
        // Adding to the map builds a new one, so the stored value changes with each result.
        _chainLatencyResults.value = _chainLatencyResults.value + (uuid to result)
    }
}
