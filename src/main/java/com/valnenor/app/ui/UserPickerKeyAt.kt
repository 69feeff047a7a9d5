/*
 * Index-based key lookup that applies key to items[index] and throws for any index outside the
 * list.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.UserItem

class UserPickerKeyAt(private val key: (UserItem) -> Any, private val items: List<UserItem>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
