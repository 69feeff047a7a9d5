package com.valnenor.app.ui

import com.valnenor.app.data.CategoryCharge

/** Adapts a `(CategoryCharge) -> Unit` callback to a nullary click handler. */
internal class EditChargeClick(
    private val onEditCharge: (CategoryCharge) -> Unit,
    private val charge: CategoryCharge,
) : () -> Unit {

    /**
     * The charge is fixed at construction, so each row passes its own charge.
     */
    override fun invoke() {
        onEditCharge(charge)
    }
}
