/*
 * One vehicle make with its models; both fields default to empty when absent.
 */
package com.valnenor.app.data

data class AlignmentMake(val make: String = "", val models: List<AlignmentModel> = emptyList())
