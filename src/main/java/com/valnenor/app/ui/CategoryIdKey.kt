/*
 * Singleton function object returning a category's id, typed as Any.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.VehicleCategory

internal object CategoryIdKey : (VehicleCategory) -> Any {
    override fun invoke(c: VehicleCategory) = c.id
}
