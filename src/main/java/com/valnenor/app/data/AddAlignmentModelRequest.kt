package com.valnenor.app.data

/**
 * Body sent to add a model under a make; property names are capitalised as they stand and are
 * serialised under those names.
 */
data class AddAlignmentModelRequest(val Make: String, val Model: String, val Rate: Double)
