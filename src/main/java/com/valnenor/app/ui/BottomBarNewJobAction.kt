/*
 * Zero-argument handler that passes the "new_job" route string to onTab when invoked.
 */
package com.valnenor.app.ui

class BottomBarNewJobAction(
    private val onTab: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onTab("new_job")
    }
}
