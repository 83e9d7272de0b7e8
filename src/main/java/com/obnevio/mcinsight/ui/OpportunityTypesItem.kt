/*
 * Draws a horizontally scrolling row of selectable labels, one per string in types. All labels are
 * bound to the shared selectedType state: clicking one writes its text there, and a label shows as
 * selected while its text equals the current value.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class OpportunityTypesItem(
    private val types: List<String>,
    private val selectedType: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares strings, so duplicate entries in types would both show as
            // selected.
            items(types) { type ->
                NavigationDrawerItem(
                    selected = selectedType.value == type,
                    onClick = { selectedType.value = type },
                    icon = null,
                    label = { Text(type) },
                )
            }
        }
    }
}
