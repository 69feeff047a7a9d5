/*
 * Wraps the enabled flag in a ScanEnableRequest for Network.api.scanEnable.
 */
package com.valnenor.app.data

suspend fun scanEnableCall(enabled: Boolean) =
    Network.api.scanEnable(ScanEnableRequest(enabled))
