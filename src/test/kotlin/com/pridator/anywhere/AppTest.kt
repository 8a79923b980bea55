/*
 * Drives the whole app under Robolectric the way a user would: each test builds MainActivity,
 * types and clicks through UiDriver, and waits for texts while the app talks to KeyServiceStub and
 * TestServers. The stub reads a temporary JSON file with two accounts. key-1 has four keys, a
 * notification and a two-entry white list; key-2 has a single key and no white list. The stub's
 * URL reaches the app through the anywhere.apiBaseUrls system property. After each test the stub
 * stops, the view model store is cleared and the saved preferences are wiped, so no state carries
 * over.
 */
package com.pridator.anywhere

import android.app.Activity
import android.content.ClipboardManager
import androidx.lifecycle.ViewModelProvider
import com.pridator.anywhere.TestServers.link
import com.pridator.anywhere.stubs.KeyServiceStub
import com.pridator.anywhere.viewmodel.VpnViewModel
import com.pridator.anywhere.vpn.AnywhereVpnService
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The jobs as a user does them, from the app's start, against the key service stand-in and the test servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppTest {
    private val servers = TestServers
    /**
     * Plain TCP, WebSocket over TLS, XHTTP under /xh, and a free port with nothing listening; Test
     * all later expects two timed results, one Insecure and one Timeout among these four.
     */
    private val data = File.createTempFile("accounts", ".json").apply {
        val keys = listOf(
            link("Direct", servers.tcpPort), link("WS_TLS", servers.wsTlsPort, "ws", tls = true),
            link("XHTTP", servers.xhttp.port, "xhttp", path = "/xh"), link("Dead", TestServers.freePort()),
        ).joinToString(",") { """{"access_value":"$it"}""" }
        writeText("""{"accounts":[{"token":"key-1","username":"alice","subscription":{"status":"active","expires_at":"2027-01-31"},
            "keys":[$keys],"notifications":[{"id":1,"title":"Welcome","body":"Keys are ready"}],
            "whitelist":["${link("WL", servers.tcpPort)}","${link("WL_dead", TestServers.freePort())}"]},
            {"token":"key-2","keys":[{"access_value":"${link("Direct", servers.tcpPort)}"}]}]}""")
    }
    /**
     * The property is set when the test object is built, before start creates the activity, so the
     * app's API calls reach the stub.
     */
    private val stub = KeyServiceStub(data).also { System.setProperty("anywhere.apiBaseUrls", it.baseUrl) }
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var ui: UiDriver

    private fun start(): UiDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return UiDriver().also { ui = it; it.advance(500) }
    }

    private fun signIn(key: String = "key-1") {
        // Tests that had no earlier setup start the app here; the others reuse the running
        // activity.
        if (!::controller.isInitialized) start()
        ui.type("Access key", key)
        ui.click("Sign in")
        ui.waitFor("signed in") { "Subscription" in it }
    }

    @After
    fun stop() {
        stub.stop()
        // The view model is fetched before the store is cleared so that its prefs can still be
        // reached; commit writes synchronously, before the next test starts.
        val viewModel = ViewModelProvider(controller.get())[VpnViewModel::class.java]
        controller.get().viewModelStore.clear()
        viewModel.prefs.edit().clear().commit()
    }

    @Test
    fun tabsShowTheirScreens() {
        start()
        for ((tab, shown) in listOf("Proxies" to "No proxies", "Chains" to "No chains", "Settings" to "Allow insecure", "Home" to "Sign in")) {
            ui.click(tab)
            assertTrue("$tab: ${ui.texts()}", shown in ui.texts())
        }
    }

    @Test
    fun signInImportsKeysAndNotificationsThatSurviveARestart() {
        start()
        // Signing in with no key typed must show a prompt, and a wrong key must show an import
        // error.
        ui.click("Sign in")
        assertTrue(ui.texts().toString(), "Sign in with an access key first" in ui.texts())
        ui.type("Access key", "wrong")
        ui.click("Sign in")
        ui.waitFor("error shown") { texts -> texts.any { it.startsWith("Import failed") } }
        signIn()
        ui.waitFor("notifications") { "Welcome" in it && "Keys are ready" in it }
        assertTrue(ui.texts().containsAll(listOf("VPNAI · alice", "active", "2027-01-31")))
        // Destroying and rebuilding the activity checks that the account and keys were saved, not
        // only held in memory.
        controller.pause().stop().destroy()
        start()
        assertTrue("VPNAI · alice" in ui.texts())
        ui.click("Proxies")
        assertTrue(ui.texts().containsAll(listOf("Direct", "WS_TLS", "XHTTP", "Dead", "localhost:${servers.tcpPort}")))
    }

    @Test
    fun proxiesTestAllPickAndChain() {
        signIn()
        ui.click("Proxies")
        ui.click("Test all")
        ui.waitFor("latencies") { texts -> "Timeout" in texts && "Insecure" in texts && texts.count { it.endsWith(" ms") } == 2 }
        ui.click("XHTTP")
        assertTrue("\u2713" in ui.texts())
        ui.click("Chains")
        ui.click("Direct")
        ui.click("Save")
        // A chain of one proxy is refused; adding XHTTP makes the two-hop chain shown with an
        // arrow.
        assertTrue("A chain needs at least two proxies" in ui.texts())
        ui.click("XHTTP")
        ui.type("Chain name", "Via TCP")
        ui.click("Save")
        assertTrue(ui.texts().toString(), "Direct \u2192 XHTTP" in ui.texts())
        ui.click("Test all")
        ui.waitFor("chain latency") { texts -> texts.any { it.endsWith(" ms") } }
    }

    @Test
    fun trustedCertificatesAllowInsecureAndWhiteLists() {
        signIn()
        ui.click("Settings")
        // A short value is refused, while the real fingerprint in uppercase with colons is
        // accepted, which relies on TlsClient's normalisation.
        ui.type("SHA-256 fingerprint", "12:34")
        ui.click("Add")
        assertTrue("Invalid fingerprint: 64 hex digits expected" in ui.texts())
        ui.type("SHA-256 fingerprint", servers.fingerprint.uppercase().chunked(2).joinToString(":"))
        ui.click("Add")
        // Waits for the WS_TLS row's badge to show what is expected, so an earlier run's badge is never read.
        fun wsTlsLatency(expected: (String) -> Boolean) {
            ui.click("Proxies")
            ui.click("Test all")
            ui.waitFor("WS_TLS latency") { texts -> texts.getOrNull(texts.indexOf("localhost:${servers.wsTlsPort}") + 6)?.let(expected) == true }
        }
        wsTlsLatency { it.endsWith(" ms") }
        ui.click("Settings")
        // A long click on the stored fingerprint offers Copy Fingerprint and Remove; the copied
        // text must equal the lowercase fingerprint.
        ui.longClick(servers.fingerprint)
        ui.click("Copy Fingerprint")
        val clipboard = controller.get().getSystemService(ClipboardManager::class.java)
        assertEquals(servers.fingerprint, clipboard!!.primaryClip!!.getItemAt(0).text)
        ui.longClick(servers.fingerprint)
        ui.click("Remove")
        assertTrue("No trusted certificates" in ui.texts())
        // Without the fingerprint WS_TLS shows Insecure again, and turning on Allow insecure makes
        // it pass.
        wsTlsLatency { it == "Insecure" }
        ui.click("Settings")
        ui.click("Allow insecure")
        wsTlsLatency { it.endsWith(" ms") }
        ui.click("Settings")
        ui.click("Check white lists")
        ui.waitFor("white lists checked") { "Готово: 1 рабочих, лучших сохранено 1" in it }
        val prefs = ViewModelProvider(controller.get())[VpnViewModel::class.java].prefs
        // Only the live white-list entry answers, so one id is stored and a proxy for WL is
        // listed.
        assertEquals(1, prefs.getString("vpnai_best_whitelist_ids", "")!!.split(',').size)
        ui.click("Proxies")
        assertTrue("VPNAI Whitelist WL" in ui.texts())
    }

    @Test
    fun emptyWhiteListIsReported() {
        signIn("key-2")
        ui.click("Settings")
        ui.click("Check white lists")
        // key-2's account has no white list, so the check must report the lists as empty.
        ui.waitFor("empty") { "Белые списки пустые" in it }
    }

    @Test
    fun connectSwitchAndDisconnect() {
        signIn()
        ui.click("Proxies")
        ui.click("Direct")
        ui.click("Home")
        ui.click(null)
        val app = shadowOf(controller.get().application)
        val activity = shadowOf(controller.get())
        // The activity started for a result is answered with RESULT_OK, granting the permission
        // request.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        ui.waitFor("start asked") { app.peekNextStartedService() != null }
        // Robolectric does not run a started service by itself, so the test builds it from the
        // intent the app asked to start and drives startCommand; start ids 1, 2 and 3 follow
        // connect, switch and disconnect.
        val service = Robolectric.buildService(AnywhereVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        ui.waitFor("connected") { "Connected" in it }
        // Requests go through the service's local relay with Connection: close, so each fetch
        // opens a new relayed connection, and the relay reads its configuration as each one opens.
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", AnywhereVpnService.relayPort))
        fun fetch() = URL(servers.probeUrl).openConnection(proxy).apply { setRequestProperty("Connection", "close") }
            .getInputStream().use { String(it.readBytes()) }
        assertEquals("hello", fetch())
        val relayed = servers.xhttp.relayed.get()
        ui.click("Proxies")
        ui.click("XHTTP")
        ui.waitFor("switch asked") { app.peekNextStartedService() != null }
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        assertEquals("hello", fetch())
        // After the switch to XHTTP, exactly one more connection went through the XHTTP test
        // server, which shows the switch took effect.
        assertEquals(relayed + 1, servers.xhttp.relayed.get())
        ui.click("Home")
        ui.click(null)
        service.withIntent(app.nextStartedService).startCommand(0, 3)
        ui.waitFor("disconnected") { "Disconnected" in it }
    }
}
