/*
 * Callback that runs deleteCategoryCall for the captured dialog state through doOp, passing along
 * the scope and the message, loading, category-list, error and dialog states.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import com.valnenor.app.data.VehicleCategory
import kotlinx.coroutines.CoroutineScope

internal class DeleteCategoryAction(
    private val dlg: Dlg,
    private val scope: CoroutineScope,
    private val msg: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val cats: MutableState<List<VehicleCategory>>,
    private val error: MutableState<String?>,
    private val dialog: MutableState<Dlg?>
) : () -> Unit {
    override fun invoke() =
        doOp(scope, msg, loading, cats, error, dialog) { deleteCategoryCall(dlg) }
}
