package com.valnenor.app.data

/**
 * Serialized by Network.gson under the capitalised key Enabled.
 */
data class ScanEnableRequest(val enabled: Boolean)
