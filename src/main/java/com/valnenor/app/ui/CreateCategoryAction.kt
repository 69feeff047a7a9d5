/*
 * Packages a category creation with a fixed name and amount as a suspend operation returning
 * Repo's ApiResult.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.Repo

/** Create-category op. */
internal class CreateCategoryAction(
    private val name: String,
    private val amount: Double,
) : suspend () -> ApiResult<*> {

    override suspend fun invoke(): ApiResult<*> {
        return Repo.createCategory(name, amount)
    }
}
