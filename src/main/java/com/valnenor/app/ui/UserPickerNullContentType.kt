/*
 * Content-type function that returns null for every user item, so no item gets its own content
 * type.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.UserItem

object UserPickerNullContentType : (UserItem) -> Nothing? {
    override fun invoke(item: UserItem) = null
}
