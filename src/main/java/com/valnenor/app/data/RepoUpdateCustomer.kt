/*
 * Sends all four customer fields together for customer id, so each must be supplied, even if
 * unchanged.
 */
package com.valnenor.app.data

suspend fun Repo.updateCustomer(id: Int, name: String, mobile: String, email: String, gstin: String) = Network.api.updateCustomer(id, UpdateCustomerRequest(name, mobile, email, gstin))
