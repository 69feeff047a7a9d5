/*
 * Forwards period and the from and to date strings unchanged to Network.api.mis.
 */
package com.valnenor.app.data

suspend fun misCall(period: String, fromDate: String, toDate: String) =
    Network.api.mis(period, fromDate, toDate)
