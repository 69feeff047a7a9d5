package com.valnenor.app.ui

import com.valnenor.app.data.ApiResult
import com.valnenor.app.data.Repo

// Dispatches to the Repo call for the current "update" dialog state
internal suspend fun updateChargeCall(d: Dlg, n: String, a: Double): ApiResult<*> {
    // The cast throws ClassCastException unless the open dialog is an EditChg.
    val s = d as EditChg
    return Repo.updateCategoryCharge(s.catId, s.charge.id, n, a)
}
