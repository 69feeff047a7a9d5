/*
 * Adds a suspending Repo extension that calls Network.api.seedMasters with no arguments.
 */
package com.valnenor.app.data

suspend fun Repo.seedMasters() = Network.api.seedMasters()
