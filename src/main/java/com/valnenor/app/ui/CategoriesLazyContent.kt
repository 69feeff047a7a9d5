/*
 * Builds the categories screen's lazy list from shared Compose state: a banner item when msg holds
 * text, then one card per category in cats. Each card gets wrapped action objects that toggle
 * expansion or open dialogs through the shared dialog state. Charge removal goes through doOp with
 * the shared scope, loading, error and message state.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valnenor.app.data.CategoryCharge
import com.valnenor.app.data.VehicleCategory

import kotlinx.coroutines.CoroutineScope

/** Lazy list content: optional message banner followed by one card per category. */
internal class CategoriesLazyContent(
    private val msg: MutableState<String?>,
    private val cats: MutableState<List<VehicleCategory>>,
    private val expanded: SnapshotStateList<Int>,
    private val dialog: MutableState<Dlg?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (LazyListScope) -> Unit {

    override fun invoke(receiver: LazyListScope) {
        msg.value?.let { m -> receiver.item { CategoryLabel(m) } }
        // The list is read once, so the count, the key lambda and the item content all index this
        // same list.
        val items = cats.value
        // Each item is keyed by CategoryIdKey of its category, and the null content type puts
        // every card in one type.
        receiver.items(
            count = items.size,
            key = { i: Int -> CategoryIdKey(items[i]) },
            contentType = { null },
        ) { index ->
            val c = items[index]
            // A card is open when its id is in expanded; for example, with expanded [3] only the
            // category with id 3 opens.
            val isOpen = c.id in expanded
            CategoryCard(
                c,
                isOpen,
                ToggleExpandedAction(expanded, c),
                EditCategoryAction(c, dialog),
                DeleteCategoryPrompt(c, dialog),
                AddChargeAction(c, dialog),
                EditChargeAction(c, dialog),
                { ch: CategoryCharge ->
                    doOp(
                        scope,
                        msg,
                        loading,
                        cats,
                        error,
                        dialog,
                        { removeChargeCall(c, ch) },
                    )
                },
            )
        }
    }
}
