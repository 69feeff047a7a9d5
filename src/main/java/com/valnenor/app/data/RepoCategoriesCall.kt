package com.valnenor.app.data

/** Vehicle categories. */
suspend fun categoriesCall() = Network.api.categories()
