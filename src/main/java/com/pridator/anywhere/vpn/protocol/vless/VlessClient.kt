package com.pridator.anywhere.vpn.protocol.vless

/**
 * Log tag for this file, kept private so other files can define their own.
 */
private const val TAG = "VlessClient"
