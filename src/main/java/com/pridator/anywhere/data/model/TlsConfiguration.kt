package com.pridator.anywhere.data.model

/** TLS settings of one connection: the server name sent as SNI and checked, and whether an untrusted certificate is accepted. */
data class TlsConfiguration(val serverName: String, val allowInsecure: Boolean = false)
