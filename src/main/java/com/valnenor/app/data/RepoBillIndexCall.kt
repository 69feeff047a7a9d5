package com.valnenor.app.data

/** The bill index. */
suspend fun billIndexCall() = Network.api.billIndex()
