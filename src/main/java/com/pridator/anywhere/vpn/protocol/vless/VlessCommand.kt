/*
 * Maps the VLESS command bytes 1–3; fromByte returns null for any other byte.
 */
package com.pridator.anywhere.vpn.protocol.vless

/**
 * VLESS command types.
 */
enum class VlessCommand(val value: Byte) {
    TCP(0x01),
    UDP(0x02),
    MUX(0x03);

    companion object {
        fun fromByte(b: Byte): VlessCommand? = entries.find { it.value == b }
    }
}
