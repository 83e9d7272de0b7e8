/*
 * Draws the key field's visibility icon from the shared keyVisible state.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApiKeyVisibilityIcon(private val keyVisible: MutableState<Boolean>) {
    @Composable
    internal operator fun invoke() =
        Icon(
            imageVector = if (keyVisible.value) {
                // While the key is shown, the crossed-out eye appears, so the icon shows what a
                // tap will do.
                Icons.Outlined.VisibilityOff
            } else {
                Icons.Outlined.Visibility
            },
            contentDescription = "显示或隐藏 Key"
        )
}
