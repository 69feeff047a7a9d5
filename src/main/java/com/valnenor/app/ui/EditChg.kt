/*
 * Pairs a category id with a CategoryCharge as a Dlg value.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.CategoryCharge

internal data class EditChg(val catId: Int, val charge: CategoryCharge) : Dlg
