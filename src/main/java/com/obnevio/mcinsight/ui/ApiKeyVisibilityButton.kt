/*
 * Flips the shared keyVisible state on each click. The nested ApiKeyVisibilityIcon reads the same
 * state to choose its image.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApiKeyVisibilityButton(private val keyVisible: MutableState<Boolean>) {
    @Composable
    internal operator fun invoke() =
        IconButton(
            onClick = {
                keyVisible.value = !keyVisible.value
            }
        ) {
            ApiKeyVisibilityIcon(keyVisible)()
        }
}
