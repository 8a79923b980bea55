package com.pridator.anywhere.vpn.protocol.websocket

/**
 * Log tag; its text names the connection class rather than this file's name.
 */
private const val TAG = "WebSocketConnection"
