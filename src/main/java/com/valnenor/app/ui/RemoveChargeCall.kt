package com.valnenor.app.ui

import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.CategoryCharge
import com.valnenor.app.data.Repo
import com.valnenor.app.data.VehicleCategory

// Dispatches to the Repo call for removing a charge from a category
internal suspend fun removeChargeCall(c: VehicleCategory, ch: CategoryCharge): ApiResult<*> =
    Repo.removeCategoryCharge(c.id, ch.id)
