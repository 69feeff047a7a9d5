/*
 * Holds a scan-enabled flag and a credit count, which default to false and zero.
 */
package com.valnenor.app.data

data class ScanStatus(val enabled: Boolean = false, val credits: Int = 0)
