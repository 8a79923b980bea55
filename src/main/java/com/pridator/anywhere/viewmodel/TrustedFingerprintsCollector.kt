/*
 * Passes each emitted fingerprint list to TlsClient.setTrustedFingerprints, so collecting a flow
 * into it updates them on every emission.
 */
package com.pridator.anywhere.viewmodel

import com.pridator.anywhere.vpn.protocol.tls.TlsClient

import kotlinx.coroutines.flow.FlowCollector

object TrustedFingerprintsCollector : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        TlsClient.setTrustedFingerprints(value)
    }
}
