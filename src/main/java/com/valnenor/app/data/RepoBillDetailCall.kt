package com.valnenor.app.data

/** Full detail of one bill. */
suspend fun billDetailCall(id: Int) = Network.api.billDetail(id)
