/*
 * Holds a required Double amount and isActive flag, neither with defaults.
 */
package com.valnenor.app.data

data class UpdateMasterChargeRequest(val amount: Double, val isActive: Boolean)
