/*
 * Adds a suspending Repo extension that asks Network.api for the scan status.
 */
package com.valnenor.app.data

suspend fun Repo.scanStatus() = Network.api.scanStatus()
