/*
 * Defines a sealed set of Shadowsocks exceptions, each with a fixed message, so a `when` over
 * ShadowsocksError can cover every case without an else branch.
 */
package com.pridator.anywhere.vpn.protocol.shadowsocks

/**
 * Errors raised by the Shadowsocks protocol implementation.
 */
sealed class ShadowsocksError(message: String) : Exception(message) {
    class DecryptionFailed : ShadowsocksError("Shadowsocks AEAD decryption failed")
    class InvalidAddress : ShadowsocksError("Invalid Shadowsocks address header")
    class InvalidPSK : ShadowsocksError("Invalid Shadowsocks 2022 PSK")
    /**
     * This is the only case whose message includes a value from the caller, the rejected method
     * name.
     */
    class InvalidMethod(method: String) : ShadowsocksError("Unsupported Shadowsocks method: $method")
    class BadTimestamp : ShadowsocksError("Shadowsocks 2022 bad timestamp")
    class BadHeaderType : ShadowsocksError("Shadowsocks 2022 bad header type")
    class BadRequestSalt : ShadowsocksError("Shadowsocks 2022 bad request salt")
}
