/*
 * Passes the "mis" route to onTab; the permission check for that route sits in AppNavGraph.
 */
package com.valnenor.app.ui

class BottomBarMisAction(
    private val onTab: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onTab("mis")
    }
}
