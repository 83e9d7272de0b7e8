/*
 * Draws a full-width, 50 dp login button that passes the current email and password to a callback.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Email and password are read from shared state at each composition and click; busy is fixed per
 * instance.
 */
class LoginButtonItem(
    private val onLogin: (String, String) -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: Boolean
) {
    // Item content of the login list: submits the entered credentials
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Enabled only when not busy and both fields have a non-whitespace character, so a
        // password of only spaces keeps it off.
        Button(
            onClick = { onLogin(email.value, password.value) },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !busy && email.value.isNotBlank() && password.value.isNotBlank(),
            content = { LoginButtonLabel(busy)(this) }
        )
    }
}
