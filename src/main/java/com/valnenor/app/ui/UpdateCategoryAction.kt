/*
 * Packages an update of the category held by an edit dialog as a suspend operation returning
 * Repo's ApiResult.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.Repo

/** Update-category op (dialog cast to [EditCat]). */
internal class UpdateCategoryAction(
    private val dialog: Dlg,
    private val name: String,
    private val amount: Double,
) : suspend () -> ApiResult<*> {

    override suspend fun invoke(): ApiResult<*> {
        // The cast happens only when this runs, so a dialog that is not EditCat throws
        // ClassCastException here.
        val e = dialog as EditCat
        return Repo.updateCategory(e.cat.id, name, amount)
    }
}
