/*
 * Button-row content that shows a small spinner while the busy state is true and the "Save
 * Details" label otherwise.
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

internal class SaveButtonContent(
    private val busy: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading busy.value during composition subscribes this content to that state, so changing
        // busy recomposes the button and switches between spinner and label.
        if (busy.value) {
            // The fixed 18dp size and 2dp stroke keep the spinner small inside the button row.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Save Details")
        }
    }
}
