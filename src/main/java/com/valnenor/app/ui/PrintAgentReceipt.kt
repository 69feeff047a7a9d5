package com.valnenor.app.ui

import android.content.Context

import com.valnenor.app.core.AgentClient
import com.valnenor.app.core.Prefs

/**
 * Sends the bill PDF to the print agent in print mode [mm]; null on success, else the error.
 * A missing printer name is passed to the agent as an empty string.
 */
internal suspend fun printAgentReceipt(ctx: Context, pdf: ByteArray, mm: String): String? =
    AgentClient.printViaAgent(ctx, pdf, mm, Prefs.printAgentHost, Prefs.printAgentPort, Prefs.printAgentPrinter ?: "")
