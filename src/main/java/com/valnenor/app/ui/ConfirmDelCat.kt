/*
 * Dlg variant carrying a VehicleCategory; setDialog opens it as the modal.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.VehicleCategory

internal data class ConfirmDelCat(val cat: VehicleCategory) : Dlg
