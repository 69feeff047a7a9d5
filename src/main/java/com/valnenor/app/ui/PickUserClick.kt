/*
 * Click handler with no arguments that passes its stored user to onPick when invoked.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.UserItem

internal class PickUserClick(private val onPick: (UserItem) -> Unit, private val user: UserItem) : () -> Unit {
    override fun invoke() = onPick(user)
}
