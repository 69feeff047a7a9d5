package com.valnenor.app.data

/** Alignment models grouped by make. */
suspend fun alignmentModelsCall() = Network.api.alignmentModels()
