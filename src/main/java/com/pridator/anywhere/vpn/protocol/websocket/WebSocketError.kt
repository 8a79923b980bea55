/*
 * Errors the connection throws: a failed upgrade, a received close frame with its code and reason,
 * or an unsupported opcode.
 */
package com.pridator.anywhere.vpn.protocol.websocket

sealed class WebSocketError(message: String) : Exception(message) {

    class UpgradeFailed(reason: String) : WebSocketError("WebSocket upgrade failed: $reason")

    class ConnectionClosed(val code: Int, val reason: String)
        : WebSocketError("WebSocket closed ($code): $reason")

    class InvalidFrame(reason: String) : WebSocketError("WebSocket invalid frame: $reason")
}
