/*
 * Passes the search text q unchanged to Network.api.searchVehicles as a suspending call.
 */
package com.valnenor.app.data

suspend fun Repo.searchVehicles(q: String) = Network.api.searchVehicles(q)
