/*
 * Click handler with no arguments that hands its captured user to onPick on each invocation.
 */
package com.valnenor.app.ui

import com.valnenor.app.data.UserItem

internal class PickUserClickAlt(private val onPick: (UserItem) -> Unit, private val user: UserItem) : () -> Unit {
    override fun invoke() = onPick(user)
}
