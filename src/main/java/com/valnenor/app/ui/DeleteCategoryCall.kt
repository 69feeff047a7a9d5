package com.valnenor.app.ui

import com.valnenor.app.data.Repo

// Dispatches to the Repo call for the current "delete category" dialog state
internal suspend fun deleteCategoryCall(d: Dlg) =
    Repo.deleteCategory((d as ConfirmDelCat).cat.id)
