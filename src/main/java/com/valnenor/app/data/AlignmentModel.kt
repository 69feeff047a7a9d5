/*
 * One model under a make with its rate, which defaults to zero when absent.
 */
package com.valnenor.app.data

data class AlignmentModel(val model: String = "", val rate: Double = 0.0)
