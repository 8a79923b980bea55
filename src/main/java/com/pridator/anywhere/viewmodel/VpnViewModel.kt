/*
 * Holds the app's state as flows, loads it from shared preferences when created, and writes each
 * change back. Signing in with a key fetches the account's proxies and subscription. Those proxies
 * replace the ones from any earlier fetch, while whitelist proxies are kept. The selected id and
 * the saved chains produce the configuration that connect and select pass to the VPN service as an
 * intent. Latency tests and whitelist checks run in viewModelScope and publish their results
 * through the internal flows that this package's helper functions update.
 */
package com.pridator.anywhere.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridator.anywhere.R
import com.pridator.anywhere.data.model.ProxyChain
import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.model.Subscription
import com.pridator.anywhere.data.network.LatencyResult
import com.pridator.anywhere.data.network.VpnAiApi
import com.pridator.anywhere.data.repository.CertificateRepository
import com.pridator.anywhere.vpn.AnywhereVpnService
import com.pridator.anywhere.vpn.VpnState
import com.pridator.anywhere.vpn.VpnStatus
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val TAG = "VpnViewModel"

/**
 * The app's state: the key service account, the proxies and chains, the selection, latency
 * results, settings, and the VPN. Lists and settings persist in [prefs] as JSON through [json].
 */
class VpnViewModel(application: Application) : AndroidViewModel(application) {
    internal val prefs: SharedPreferences = application.getSharedPreferences("anywhere", Context.MODE_PRIVATE)
    /**
     * Because unknown keys are ignored, stored JSON that holds fields the models no longer have
     * still decodes.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    val certificateRepository = CertificateRepository(prefs, json)

    /**
     * When the key is absent the list starts empty; stored text that fails to decode throws here,
     * during construction.
     */
    private val _configurations = MutableStateFlow(load(KEY_CONFIGURATIONS) ?: emptyList<ProxyConfiguration>())
    val configurations: StateFlow<List<ProxyConfiguration>> = _configurations
    private val _chains = MutableStateFlow(load(KEY_CHAINS) ?: emptyList<ProxyChain>())
    val chains: StateFlow<List<ProxyChain>> = _chains
    /**
     * A stored id that is not a valid UUID makes UUID.fromString throw while the view model is
     * being built.
     */
    private val _selectedId = MutableStateFlow(prefs.getString(KEY_SELECTED, null)?.let(UUID::fromString))
    val selectedId: StateFlow<UUID?> = _selectedId
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token
    private val _subscription = MutableStateFlow(load<Subscription>(KEY_SUBSCRIPTION))
    val subscription: StateFlow<Subscription?> = _subscription
    private val _notifications = MutableStateFlow<List<VpnAiApi.NotificationItem>>(emptyList())
    val notifications: StateFlow<List<VpnAiApi.NotificationItem>> = _notifications
    /**
     * User-facing error text, or null when there is none; a successful key fetch clears it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    private val _allowInsecure = MutableStateFlow(prefs.getBoolean(KEY_ALLOW_INSECURE, false))
    val allowInsecure: StateFlow<Boolean> = _allowInsecure
    /**
     * Internal so that extension functions in this package, such as runAllLatencyTests, can merge
     * results into it one proxy at a time.
     */
    internal val _latencyResults = MutableStateFlow<Map<UUID, LatencyResult>>(emptyMap())
    val latencyResults: StateFlow<Map<UUID, LatencyResult>> = _latencyResults
    /**
     * Keyed by chain id rather than by the id of the chain's last proxy, so chain and proxy
     * results stay apart.
     */
    internal val _chainLatencyResults = MutableStateFlow<Map<UUID, LatencyResult>>(emptyMap())
    val chainLatencyResults: StateFlow<Map<UUID, LatencyResult>> = _chainLatencyResults
    internal val _whitelistLoading = MutableStateFlow(false)
    val whitelistLoading: StateFlow<Boolean> = _whitelistLoading
    internal val _whitelistMessage = MutableStateFlow<String?>(null)
    val whitelistMessage: StateFlow<String?> = _whitelistMessage
    /**
     * Read from the service's shared state; this view model never writes it.
     */
    val vpnState: StateFlow<VpnState> = AnywhereVpnService.state

    /**
     * The collection lives as long as viewModelScope; a token saved from an earlier run triggers a
     * key fetch at startup.
     */
    init {
        viewModelScope.launch { certificateRepository.fingerprints.collect(TrustedFingerprintsCollector) }
        _token.value?.let(::fetchKeys)
    }

    /**
     * Returns null when the key was never saved; the reified type lets the serializer be chosen at
     * the call site.
     */
    private inline fun <reified T> load(key: String): T? = prefs.getString(key, null)?.let { json.decodeFromString<T>(it) }

    private inline fun <reified T> save(key: String, value: T) = prefs.edit().putString(key, json.encodeToString(value)).apply()

    private fun text(id: Int, vararg args: Any) = getApplication<Application>().getString(id, *args)

    /**
     * A blank key shows the login prompt and makes no network call.
     */
    fun signIn(key: String) {
        val token = key.trim()
        if (token.isEmpty()) _message.value = text(R.string.login_by_key) else fetchKeys(token)
    }

    /**
     * Returns the launched job, or null when no token is stored.
     */
    fun refresh() = _token.value?.let(::fetchKeys)

    /** Imports the account's keys in place of those imported before; whitelist proxies stay. */
    private fun fetchKeys(token: String) = viewModelScope.launch {
        try {
            val result = VpnAiApi.fetchByToken(token)
            // A malformed subscription id throws here, before any state changes, so the catch
            // leaves the old proxies in place.
            val subscriptionId = UUID.fromString(result.subscription.id)
            val whitelistId = Subscription.whitelistSubscriptionId
            // The fetched proxies are tagged with the subscription id, and all other non-whitelist
            // proxies are dropped; for example, [A from X, W whitelist] plus fetched [B, C]
            // becomes [B, C, W].
            setConfigurations(
                result.configurations.map { it.copy(subscriptionId = subscriptionId) } +
                    _configurations.value.filter { it.subscriptionId == whitelistId }
            )
            // The token the server returns is the one stored, and it can differ from the key that
            // was typed.
            _token.value = result.token
            prefs.edit().putString(KEY_TOKEN, result.token).apply()
            _subscription.value = result.subscription
            save(KEY_SUBSCRIPTION, result.subscription)
            _message.value = null
            // Notifications are fetched last, so if they fail the proxies and subscription are
            // already saved and only the message shows the error.
            _notifications.value = VpnAiApi.fetchNotifications(result.token)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed", e)
            _message.value = text(R.string.import_failed, e.message ?: e.toString())
        }
    }

    /**
     * Both the key fetch and the whitelist preload go through here, which keeps the flow and the
     * stored list in step.
     */
    private fun setConfigurations(configurations: List<ProxyConfiguration>) {
        _configurations.value = configurations
        save(KEY_CONFIGURATIONS, configurations)
    }

    /** Selects a proxy or a chain; while connected, the VPN switches to it. */
    fun select(id: UUID) {
        _selectedId.value = id
        prefs.edit().putString(KEY_SELECTED, id.toString()).apply()
        // The selection is saved even when disconnected; it is sent to the service only while
        // connected.
        if (vpnState.value.status != VpnStatus.CONNECTED) return
        val configuration = selectedConfiguration() ?: return
        viewModelScope.launch {
            // If resolving fails, the error is dropped, no message is set, and the service keeps
            // its current configuration.
            startVpnService(AnywhereVpnService.ACTION_SWITCH, runCatching { resolveSwitchConfig(configuration) }.getOrNull() ?: return@launch)
        }
    }

    /** The selected proxy, or the selected chain as its last proxy reached through the ones before it. */
    fun selectedConfiguration(): ProxyConfiguration? = _selectedId.value.let { id ->
        _chains.value.find { it.id == id }?.let(::resolveChain) ?: _configurations.value.find { it.id == id }
    }

    private fun resolveChain(chain: ProxyChain): ProxyConfiguration? {
        // The return inside the lambda exits resolveChain, so one missing hop makes the whole
        // chain null.
        val hops = chain.proxyIds.map { id -> _configurations.value.find { it.id == id } ?: return null }
        // For example, proxyIds [A, B, C] gives a copy of C that carries the chain's id and name,
        // with chain set to [A, B].
        return hops.last().copy(id = chain.id, name = chain.name, chain = hops.dropLast(1))
    }

    /** Saves a chain of two or more proxies, first hop first; false when there are fewer. */
    fun addChain(name: String, proxyIds: List<UUID>): Boolean {
        if (proxyIds.size < 2) return false
        // A blank name falls back to the default string; the ids are not checked against the saved
        // proxies.
        _chains.value += ProxyChain(name = name.ifBlank { text(R.string.new_chain) }, proxyIds = proxyIds)
        save(KEY_CHAINS, _chains.value)
        return true
    }

    /**
     * Tests a snapshot of the list taken when the job starts.
     */
    fun testAllProxies() = viewModelScope.launch { runAllLatencyTests(_configurations.value) }

    fun testAllChains() = viewModelScope.launch {
        // Chains with a missing hop are skipped and get no result.
        collectChainLatencies(_chains.value.mapNotNull { chain -> resolveChain(chain)?.let { chain.id to it } })
    }

    fun setAllowInsecure(enabled: Boolean) {
        _allowInsecure.value = enabled
        prefs.edit().putBoolean(KEY_ALLOW_INSECURE, enabled).apply()
    }

    /** While the global setting is on, the configuration and its hops accept untrusted TLS servers. */
    fun applyGlobalAllowInsecure(cfg: ProxyConfiguration): ProxyConfiguration =
        if (!_allowInsecure.value) cfg
        else cfg.copy(allowInsecure = true, chain = cfg.chain.map { it.copy(allowInsecure = true) })

    /** Looks up the server's host name, keeping it as the TLS server name and the HTTP host; the hops' too. */
    suspend fun resolveServerAddress(cfg: ProxyConfiguration): ProxyConfiguration = withContext(Dispatchers.IO) {
        val host = cfg.serverAddress
        // The original name fills sni and host only when they are null, so values set explicitly
        // are kept.
        cfg.copy(
            serverAddress = InetAddress.getByName(host).hostAddress ?: host,
            sni = cfg.sni ?: host,
            host = cfg.host ?: host,
            chain = cfg.chain.map { resolveServerAddress(it) },
        )
    }

    /** Fetches the whitelist proxies in place of the earlier ones and returns them. */
    internal suspend fun preloadWhitelistKeys(token: String): List<ProxyConfiguration> {
        val keys = VpnAiApi.fetchWhitelistKeys(token)
        val whitelistId = Subscription.whitelistSubscriptionId
        // This is the reverse of the filter in fetchKeys: all non-whitelist proxies stay, and the
        // old whitelist entries are replaced. If the fetch throws, the list stays unchanged.
        setConfigurations(_configurations.value.filter { it.subscriptionId != whitelistId } + keys)
        return keys
    }

    fun checkWhitelists() {
        // Without a token, the prompt goes to the whitelist message, not the general one.
        val token = _token.value ?: return run { _whitelistMessage.value = text(R.string.login_by_key) }
        viewModelScope.launch { checkWhitelistServers(token) }
    }

    fun connect() {
        // With no selection, or a chain that has a missing hop, nothing is started.
        val configuration = selectedConfiguration() ?: return
        viewModelScope.launch {
            try {
                startVpnService(AnywhereVpnService.ACTION_START, resolveStartConfig(configuration))
            } catch (e: Exception) {
                _message.value = text(R.string.vpn_error, e.message ?: e.toString())
            }
        }
    }

    /**
     * Stopping sends no configuration.
     */
    fun disconnect() = startVpnService(AnywhereVpnService.ACTION_STOP)

    fun permissionDenied() {
        _message.value = text(R.string.permission_denied)
    }

    private fun startVpnService(action: String, configuration: ProxyConfiguration? = null) {
        val context = getApplication<Application>()
        context.startService(AnywhereVpnService.intent(context, action, configuration))
    }

    /**
     * Shared-preferences keys; renaming one orphans the value already stored under it.
     */
    private companion object {
        const val KEY_CONFIGURATIONS = "configurations"
        const val KEY_CHAINS = "chains"
        const val KEY_SELECTED = "selected_id"
        const val KEY_TOKEN = "token"
        const val KEY_SUBSCRIPTION = "subscription"
        const val KEY_ALLOW_INSECURE = "allow_insecure"
    }
}
