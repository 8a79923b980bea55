package com.pridator.anywhere.data.network

sealed class LatencyResult {
    data object Testing : LatencyResult()
    data class Success(val ms: Int) : LatencyResult()
    /** The TLS server's certificate is not trusted. */
    data object Insecure : LatencyResult()
    data object Failed : LatencyResult()
}
