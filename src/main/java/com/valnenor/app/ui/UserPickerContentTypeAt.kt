/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index];
 * an index outside the list throws.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.UserItem

class UserPickerContentTypeAt(private val contentType: (UserItem) -> Any?, private val items: List<UserItem>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
