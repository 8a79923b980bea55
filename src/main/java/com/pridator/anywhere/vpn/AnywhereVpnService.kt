/*
 * Runs the VPN as a VpnService driven by intents. START brings up a ProxyRelay and a TUN interface
 * whose HTTP proxy points at the relay. SWITCH hands a new configuration to the running relay, and
 * STOP tears both down. The configuration travels in the intent as JSON and is decoded on each
 * command. Status goes to a StateFlow in the companion, so the UI can observe it without binding.
 */
package com.pridator.anywhere.vpn

import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.pridator.anywhere.R
import com.pridator.anywhere.data.model.ProxyConfiguration
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

data class VpnState(val status: VpnStatus = VpnStatus.DISCONNECTED, val error: String? = null)

/**
 * The VPN: an interface whose HTTP proxy is a [ProxyRelay] on localhost, which carries each
 * connection through the configuration given at start (or at the latest switch).
 */
class AnywhereVpnService : VpnService() {
    /**
     * relay and tun are set together by start and cleared together by stopTunnel.
     */
    private var relay: ProxyRelay? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The configuration is null when the intent or its extra is missing.
        val configuration = intent?.getStringExtra(EXTRA_CONFIGURATION)?.let { Json.decodeFromString<ProxyConfiguration>(it) }
        when {
            intent?.action == ACTION_STOP -> stop()
            // Any intent other than stop that carries no configuration is ignored.
            configuration == null -> Unit
            // Replaces the configuration in place, so the interface stays up. Without a running
            // relay, SWITCH falls through to a full start.
            intent.action == ACTION_SWITCH && relay != null -> relay?.configuration = configuration
            else -> start(configuration)
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY
    }

    private fun start(configuration: ProxyConfiguration) {
        // Tears down any previous relay and interface first, so a repeated start replaces them
        // rather than stacking them.
        stopTunnel()
        _state.value = VpnState(VpnStatus.CONNECTING)
        try {
            // Stored in the field before start(), so stopTunnel can stop the relay if a later step
            // throws.
            val relay = ProxyRelay(configuration).also { relay = it }
            relay.start()
            relayPort = relay.port
            // Routes all IPv4 traffic into an interface with a fixed /32 address and sets the
            // loopback relay as its HTTP proxy. This app is excluded, so the relay's own
            // connections do not pass through the VPN.
            tun = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("10.111.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDisallowedApplication(packageName)
                .setHttpProxy(ProxyInfo.buildDirectProxy(InetAddress.getLoopbackAddress().hostAddress, relay.port))
                .establish() ?: error("VPN permission was not given")
            _state.value = VpnState(VpnStatus.CONNECTED)
        } catch (e: Exception) {
            stopTunnel()
            _state.value = VpnState(VpnStatus.DISCONNECTED, e.message ?: e.toString())
        }
    }

    /**
     * Publishes DISCONNECTING and then DISCONNECTED around the teardown, then ends the service.
     */
    private fun stop() {
        _state.value = VpnState(VpnStatus.DISCONNECTING)
        stopTunnel()
        _state.value = VpnState(VpnStatus.DISCONNECTED)
        stopSelf()
    }

    private fun stopTunnel() {
        relay?.stop()
        relay = null
        tun?.close()
        tun = null
    }

    override fun onDestroy() {
        // Runs stop only while a relay exists, so a destroy that follows stop() does not publish
        // the status sequence twice.
        if (relay != null) stop()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.pridator.anywhere.START"
        const val ACTION_SWITCH = "com.pridator.anywhere.SWITCH"
        const val ACTION_STOP = "com.pridator.anywhere.STOP"
        const val EXTRA_CONFIGURATION = "configuration"

        /**
         * Lives in the companion, so the state outlasts any single service instance and can be
         * read before the service starts.
         */
        private val _state = MutableStateFlow(VpnState())
        val state: StateFlow<VpnState> = _state

        /** The relay's port while connected. */
        @Volatile
        var relayPort = 0
            private set

        /**
         * With a null configuration the extra is a null string, which onStartCommand reads as no
         * configuration.
         */
        fun intent(context: android.content.Context, action: String, configuration: ProxyConfiguration? = null) =
            Intent(context, AnywhereVpnService::class.java).setAction(action)
                .putExtra(EXTRA_CONFIGURATION, configuration?.let { Json.encodeToString(it) })
    }
}
