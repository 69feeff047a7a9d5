/*
 * Wraps one payment method string, which has no default and so must always be given.
 */
package com.valnenor.app.data

data class SettleRequest(val paymentMethod: String)
