/*
 * Settles the record with the given id by sending the method string inside a SettleRequest.
 */
package com.valnenor.app.data

suspend fun Repo.settle(id: Int, method: String) = Network.api.settle(id, SettleRequest(method))
