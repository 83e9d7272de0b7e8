/*
 * Renders a full-width, single-line text field bound to the caller's model state and writes every
 * edit back unchanged. ProviderChipsItem also writes this state, so chip defaults and typed text
 * replace each other.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ModelField(private val model: MutableState<String>) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope) =
        with(scope) {
            OutlinedTextField(
                value = model.value,
                onValueChange = { value -> model.value = value },
                modifier = Modifier.fillMaxWidth(),
                label = { ModelLabel() },
                singleLine = true
            )
        }
}
