package com.valnenor.app.ui

import com.valnenor.app.data.Repo

// Dispatches to the Repo call for the current "add" dialog state
internal suspend fun addChargeCall(d: Dlg, n: String, a: Double) =
    Repo.addCharge((d as AddChg).catId, n, a)
