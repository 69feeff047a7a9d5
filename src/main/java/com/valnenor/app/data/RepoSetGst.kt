/*
 * Packs gstin, type and rate into a GstSettings object and sends it through Network.api.setGst.
 */
package com.valnenor.app.data

suspend fun Repo.setGst(gstin: String, type: String, rate: Double) = Network.api.setGst(GstSettings(gstin, type, rate))
