/*
 * Downloads whitelist keys, latency-tests a random sample, and saves the ids of the three fastest
 * working servers to preferences as a JSON list. Progress and errors go to the whitelist message,
 * and the loading flag spans the whole run.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.data.network.LatencyResult
import com.pridator.anywhere.data.network.LatencyTester

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.encodeToString

internal suspend fun VpnViewModel.checkWhitelistServers(token: String) {
    _whitelistLoading.value = true
    try {
        _whitelistMessage.value = "Скачиваю список white lists…"
        val keys = preloadWhitelistKeys(token)
        if (keys.isEmpty()) {
            // error throws IllegalStateException, which the catch below turns into the shown
            // message.
            error("Белые списки пустые")
        }

        // Tests at most 30 keys in random order.
        val sample = keys.shuffled().take(30)
        val working = mutableListOf<Pair<UUID, Int>>()
        for ((index, cfg) in sample.withIndex()) {
            _whitelistMessage.value = "Проверяю серверы ${index + 1}/${sample.size}…"
            // Only successful results count; any other result is skipped.
            when (val result = LatencyTester.test(cfg)) {
                is LatencyResult.Success ->
                    working += cfg.id to result.ms

                else -> Unit
            }
        }

        if (working.isEmpty()) {
            error("Список скачан, но рабочие серверы не найдены")
        }

        // Lowest latency first, so 120, 45, 300 and 80 ms keep 45, 80 and 120.
        val best = working
            .sortedBy { it.second }
            .take(3)
            .map { it.first.toString() }

        prefs.edit().putString(
            "vpnai_best_whitelist_ids",
            json.encodeToString(best),
        ).apply()

        _whitelistMessage.value = "Готово: ${working.size} рабочих, лучших сохранено ${best.size}"
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failed check.
        throw e
    } catch (e: Exception) {
        _whitelistMessage.value = e.message ?: "Ошибка проверки белых списков"
    } finally {
        _whitelistLoading.value = false
    }
}
