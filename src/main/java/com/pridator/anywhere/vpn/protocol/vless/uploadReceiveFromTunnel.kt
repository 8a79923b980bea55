/*
 * Wraps a tunneled transport's receive as a suspend closure.
 */
package com.pridator.anywhere.vpn.protocol.vless

import com.pridator.anywhere.vpn.protocol.TunneledTransport

internal fun uploadReceiveFromTunnel(transport: TunneledTransport): suspend () -> ByteArray =
    { transport.receive() }
