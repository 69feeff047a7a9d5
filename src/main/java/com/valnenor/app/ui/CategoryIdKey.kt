package com.valnenor.app.ui

/**
 * Keys list items by category id so item state follows the category when the list reorders.
 */
internal object CategoryIdKey : (com.valnenor.app.data.VehicleCategory) -> Any {
    override fun invoke(c: com.valnenor.app.data.VehicleCategory) = c.id
}
