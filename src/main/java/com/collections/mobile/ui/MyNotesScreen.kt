/*
 * Shows an editable notes screen whose controls depend on the notes loading, saving and ready
 * flags in CollectionUiState. Text edits, Done and retry taps go back to the caller through the
 * three callbacks, so the caller owns all state changes.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

@Composable
internal fun MyNotesScreen(
    state: CollectionUiState,
    padding: PaddingValues,
    onTextChanged: (String) -> Unit,
    onDone: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Saved on this device when you leave. Available offline.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // One progress bar covers both loading and saving. If both flags are true, the label says
        // loading.
        if (state.isNotesLoading || state.isNotesSaving) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                if (state.isNotesLoading) {
                    "Loading your notes\u2026"
                } else {
                    "Saving your notes\u2026"
                }
            )
        }
        // The retry row appears only once loading has ended without the notes becoming ready, for
        // example when localNotesReady is false and isNotesLoading is false.
        if (!state.localNotesReady && !state.isNotesLoading) {
            Text("Notes could not be loaded. Your saved notes have been kept.")
            Button(onClick = onRetry) {
                Text("Try again")
            }
        }
        // weight(1f) makes the field take the column's leftover height. Editing is allowed only
        // when the notes are ready and no save is running.
        OutlinedTextField(
            value = state.localNotes,
            onValueChange = onTextChanged,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            enabled = state.localNotesReady && !state.isNotesSaving,
            label = { Text("Notes") },
            minLines = 5,
        )
        // Done stays enabled even when the notes are not ready, as long as no load or save is
        // running.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), enabled = !state.isNotesLoading && !state.isNotesSaving) {
            Text("Done")
        }
    }
}
