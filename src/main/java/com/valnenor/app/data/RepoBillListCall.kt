package com.valnenor.app.data

/** Bills for the given period, year and month. */
suspend fun billListCall(period: String, year: Int?, month: Int?) =
    Network.api.billList(period = period, year = year, month = month)
