package com.valnenor.app.data

/**
 * Field names are capitalised, so they are serialized exactly as written.
 */
data class ScanEnableRequest(val Enabled: Boolean)
