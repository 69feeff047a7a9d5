package com.valnenor.app.ui

/** Click handler forwarding to [CategoryCard]'s `onToggle`. */
internal class ToggleCallback(
    private val onToggle: () -> Unit,
) : () -> Unit {

    /**
     * Forwards the click unchanged, with no state of its own.
     */
    override fun invoke() = onToggle()
}
