/*
 * Holds only a private tag string that code in this file alone can see.
 */
package com.pridator.anywhere.vpn.protocol.shadowsocks

private const val TAG = "ShadowsocksConn"
