/*
 * Dlg variant holding a VehicleCategory; data-class equality compares that category.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.VehicleCategory

internal data class EditCat(val cat: VehicleCategory) : Dlg
