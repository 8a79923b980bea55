/*
 * Keeps the trusted SHA-256 fingerprints as a JSON list in SharedPreferences and mirrors them in a
 * StateFlow for the UI. Every change goes through save, which updates the flow first and then
 * writes the whole list back asynchronously with apply.
 */
package com.pridator.anywhere.data.repository

import android.content.SharedPreferences
import com.pridator.anywhere.vpn.protocol.tls.TlsClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The trusted SHA-256 certificate fingerprints, kept in [prefs]. */
class CertificateRepository(private val prefs: SharedPreferences, private val json: Json) {
    /**
     * Loaded once, at construction. A stored string that does not decode makes the constructor
     * throw.
     */
    private val _fingerprints = MutableStateFlow<List<String>>(
        prefs.getString(KEY, null)?.let { json.decodeFromString(it) } ?: emptyList()
    )
    val fingerprints: StateFlow<List<String>> = _fingerprints.asStateFlow()

    /** Adds a fingerprint of 64 hex digits, colons allowed; false for anything else. */
    fun add(fingerprint: String): Boolean {
        val normalized = TlsClient.normalizeFingerprint(fingerprint)
        if (!normalized.matches(Regex("[0-9a-f]{64}"))) return false
        // A fingerprint already present is not an error: nothing is written, and the result is
        // still true.
        if (normalized !in _fingerprints.value) save(_fingerprints.value + normalized)
        return true
    }

    /**
     * All indexes refer to the list before any removal, so removing {0, 2} from [a, b, c] leaves
     * [b]. Indexes out of range are ignored.
     */
    fun removeAt(indexes: Set<Int>) = save(_fingerprints.value.filterIndexed { index, _ -> index !in indexes })

    private fun save(fingerprints: List<String>) {
        _fingerprints.value = fingerprints
        prefs.edit().putString(KEY, json.encodeToString(fingerprints)).apply()
    }

    private companion object {
        const val KEY = "trusted_fingerprints"
    }
}
