package com.valnenor.app.ui

import android.content.Context

import com.valnenor.app.core.ThermalPrint

/**
 * Returns whatever status text the thermal printer call reports: null on success, else the error.
 */
internal suspend fun printThermalReceipt(ctx: Context, pdf: ByteArray): String? = ThermalPrint.printReceipt(ctx, pdf)
