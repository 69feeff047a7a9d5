package com.valnenor.app.data

/** Adds an alignment model with its rate under a make. */
suspend fun addAlignmentModelCall(make: String, model: String, rate: Double) =
    Network.api.addAlignmentModel(AddAlignmentModelRequest(make, model, rate))
