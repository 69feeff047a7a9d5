/*
 * Immutable value of a printer's name and address, compared by both.
 */
package com.valnenor.app.core

data class BtPrinter(val name: String, val address: String)
