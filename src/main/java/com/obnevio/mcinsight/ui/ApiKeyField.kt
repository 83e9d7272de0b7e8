/*
 * Renders a single-line API key text field whose text and masking come from two MutableState
 * values owned by the caller. Each edit is written straight into apiKey. keyVisible is flipped by
 * the trailing ApiKeyVisibilityButton and switches the field between plain and password-masked
 * display.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

internal class ApiKeyField(
    private val apiKey: MutableState<String>,
    private val keyVisible: MutableState<Boolean>
) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope) =
        with(scope) {
            OutlinedTextField(
                value = apiKey.value,
                onValueChange = { next ->
                    apiKey.value = next
                },
                modifier = Modifier.fillMaxWidth(),
                label = { ApiKeyLabel() },
                leadingIcon = { ApiKeyLeadingIcon() },
                trailingIcon = { ApiKeyVisibilityButton(keyVisible)() },
                visualTransformation = if (keyVisible.value) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                singleLine = true
            )
        }
}
