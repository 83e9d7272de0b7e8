/*
 * Shows a provider heading above a row of filter chips, one per AiProvider entry, and writes the
 * chosen entry into the shared provider state. Choosing any provider except COMPATIBLE also
 * overwrites the shared baseUrl and model states with that provider's defaults.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.data.AiProvider

internal class ProviderChipsItem(
    private val provider: MutableState<AiProvider>,
    private val baseUrl: MutableState<String>,
    private val model: MutableState<String>
) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope) =
        with(scope) {
            Text("提供商", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips follow AiProvider's declaration order, and exactly one is marked selected:
                // the one equal to provider.value.
                AiProvider.entries.forEach { item ->
                    FilterChip(
                        selected = provider.value == item,
                        onClick = {
                            provider.value = item
                            // A compatible provider keeps the endpoint and model entered by the user.
                            if (item != AiProvider.COMPATIBLE) {
                                // This also runs when the already-selected chip is clicked, so a
                                // hand-edited URL and model are reset to the defaults.
                                baseUrl.value = item.defaultBaseUrl
                                model.value = item.defaultModel
                            }
                        },
                        label = { ProviderChipLabel(item) }
                    )
                }
            }
        }
}
