package com.valnenor.app.data

/** Invokes [call] and returns its result. */
suspend inline fun <reified T : Any> cachedCall(noinline call: suspend () -> T?): T? =
    call()
