package com.valnenor.app.data

/**
 * Body sent to add a model under a make; Network.gson serialises the camelCase properties under
 * their PascalCase payload keys (Make, Model, Rate).
 */
data class AddAlignmentModelRequest(val make: String, val model: String, val rate: Double)
