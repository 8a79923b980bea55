package com.pridator.anywhere.viewmodel

/**
 * Tag for log output, visible only within this file.
 */
private const val TAG = "VpnViewModel"
