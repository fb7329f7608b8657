/*
 * Draws one row of a book-language picker; tapping the row or its radio button reports that
 * language and closes the dialog through the shared flag.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.collections.mobile.data.BookLookupLanguage
import com.collections.mobile.ui.theme.CollectionInk as collectionInk

@Composable
internal fun SettingsBookLanguageItem(
    language: BookLookupLanguage,
    selectedBookLanguage: BookLookupLanguage,
    onBookLanguageChanged: (BookLookupLanguage) -> Unit,
    showBookLanguageDialog: MutableState<Boolean>
) {
    // Clipping before clickable keeps the press ripple inside the 8 dp rounded corners, and
    // padding after it makes the padded area tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable {
                // Reports the choice, then clears the flag; the radio button's onClick repeats
                // both steps.
                onBookLanguageChanged(language)
                showBookLanguageDialog.value = false
            }
            .padding(horizontal = 4.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection compares codes, so any language object with the selected code shows as
        // selected.
        RadioButton(
            selected = language.code == selectedBookLanguage.code,
            onClick = {
                onBookLanguageChanged(language)
                showBookLanguageDialog.value = false
            }
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = language.name,
            color = collectionInk,
            fontWeight = FontWeight.SemiBold
        )
    }
}
