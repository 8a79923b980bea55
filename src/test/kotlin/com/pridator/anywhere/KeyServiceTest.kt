/*
 * Tests the key-service client against KeyServiceStub, which reads a temporary JSON file: fetching
 * by token, falling back across the hosts in the anywhere.apiBaseUrls system property, its error
 * messages, white-list fetching, and link parsing in ProxyConfiguration.parseUrl. fetch sets the
 * property, runs VpnAiApi.fetchByToken, and returns a Result so that failures can be asserted.
 */
package com.pridator.anywhere

import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.network.VpnAiApi
import com.pridator.anywhere.data.network.WhitelistKeysFetch
import com.pridator.anywhere.stubs.KeyServiceStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyServiceTest {
    /**
     * One link used as a key, again with port 8443 as a second key, and in the white list.
     */
    private val link = "vless://${TestServers.userId}@localhost:443?type=ws&security=tls&path=%2Fws#Parsed%20name"
    private val data = File.createTempFile("accounts", ".json").apply {
        // The account mixes entries that must be skipped, a null access value and an ss link, with
        // a blank username and a blank tariff that force fallback names.
        writeText("""{"accounts":[{"token":"k1","username":" ","subscription":{"status":"active"},"keys":[
            {"tariff":"Pro","days_remaining":12,"expires_at":"2027-01-02T00:00:00Z","access_value":"$link"},
            {"tariff":"Basic","access_value":null},{"access_value":"ss://junk@host:1"},
            {"tariff":" ","expires_at":"2027-03-04T05:06:07","access_value":"${link.replace("443", "8443")}"}],
            "whitelist":["ss://junk@host:1","$link"]}]}""")
    }
    private val stub = KeyServiceStub(data)

    @After
    fun stop() = stub.stop()

    private fun fetch(vararg hosts: String) = runBlocking {
        System.setProperty("anywhere.apiBaseUrls", hosts.joinToString(","))
        runCatching { VpnAiApi.fetchByToken("k1") }
    }

    @Test
    fun fetchSkipsUnreadableKeysAndFallsBackToTheNextHost() {
        // A free port with nothing listening is tried first, so success proves the fallback; only
        // the two vless keys remain, named from tariff and days, or from the link's fragment when
        // the tariff is blank.
        val result = fetch("http://localhost:${TestServers.freePort()}", stub.baseUrl).getOrThrow()
        assertEquals(listOf("Pro · 12 d", "Parsed name"), result.configurations.map { it.name })
        assertEquals("VPNAI Keys" to "active", result.subscription.name to result.subscription.subscriptionStatus)
        // An expiry written without a zone comes back with Z appended.
        assertEquals("2027-03-04T05:06:07Z", result.subscription.expiresAt)
    }

    @Test
    fun whitelistKeysFetchDecodesWithTheSharedJsonAndKeepsPositions() {
        System.setProperty("anywhere.apiBaseUrls", stub.baseUrl)
        // The token's spaces are trimmed, and the junk first entry is skipped while the link keeps
        // its position, which gives the name WL 2.
        assertEquals(listOf("WL 2"), runBlocking { WhitelistKeysFetch(" k1 ")() }.map { it.name })
    }

    @Test
    fun errorsFromEveryHostAndOkFalse() {
        data.writeText("""{"accounts":[]}""")
        // With no accounts, the message reported after both hosts fail is the stub's HTTP 401.
        assertEquals("VPNAI returned HTTP 401.", fetch("http://localhost:${TestServers.freePort()}", stub.baseUrl).exceptionOrNull()?.message)
        val okFalse = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // An answer of 200 whose body has ok false must still count as an error; 12 is the
            // byte length of that body.
            createContext("/") { it.use { ex -> ex.sendResponseHeaders(200, 12); ex.responseBody.write("""{"ok":false}""".toByteArray()) } }
            start()
        }
        assertEquals("VPNAI returned an error response.", fetch("http://localhost:${okFalse.address.port}", stub.baseUrl).exceptionOrNull()?.message)
        okFalse.stop(0)
    }

    @Test
    fun parseUrlReadsLinksAndRefusesJunk() {
        val ws = ProxyConfiguration.parseUrl(link)!!
        assertEquals(listOf("localhost", 443, "ws", "tls", "/ws", "Parsed name"), listOf(ws.serverAddress, ws.serverPort, ws.transport, ws.security, ws.path, ws.name))
        // A bracketed IPv6 host comes back without brackets, allowInsecure=1 reads as true, and
        // without type or security the defaults are tcp and none.
        val v6 = ProxyConfiguration.parseUrl("vless://${TestServers.userId}@[::1]:8080?flow=xtls-rprx-vision&allowInsecure=1&sni=a.example")!!
        assertEquals(listOf("::1", "tcp", "none", "xtls-rprx-vision", true, "a.example"), listOf(v6.serverAddress, v6.transport, v6.security, v6.flow, v6.allowInsecure, v6.sni))
        // Empty text, another scheme, a user that is not a UUID, a missing port and unparsable
        // text must each give null.
        for (junk in listOf("", "vmess://abc@host:1", "vless://not-a-uuid@host:1", "vless://${TestServers.userId}@host", "%%%")) {
            assertNull(junk, ProxyConfiguration.parseUrl(junk))
        }
    }
}
