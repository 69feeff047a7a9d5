package com.valnenor.app.ui

import android.content.Context

import com.valnenor.app.core.AgentClient
import com.valnenor.app.core.Prefs

/**
 * A missing printer name is passed to the agent as an empty string.
 */
private suspend fun printAgentReceipt(ctx: Context, pdf: ByteArray, mm: String): String =
    AgentClient.printViaAgent(ctx, pdf, mm, Prefs.printAgentHost, Prefs.printAgentPort, Prefs.printAgentPrinter ?: "")
