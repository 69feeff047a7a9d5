/*
 * Supplies the row content for the create button, driven by the shared busy flag: a small 20dp
 * spinner tinted onPrimary while busy, otherwise the Create Job label.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreateJobButtonContent(
    private val busy: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading busy.value inside the composable subscribes it to the flag, so the content
        // recomposes whenever busy flips.
        if (busy.value) CircularProgressIndicator(
            Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        ) else Text("Create Job")
    }
}
