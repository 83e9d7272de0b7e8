package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.data.AiProvider

/** Content of the login button: a spinner beside the text while signing in. */
class LoginButtonLabel(private val busy: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text("正在登录…")
        } else {
            Text("登录")
        }
    }
}

@Composable
internal fun ApiKeyLabel() = Text("API Key")

@Composable
internal fun ApiKeyLeadingIcon() = Icon(Icons.Outlined.Key, contentDescription = null)

@Composable
internal fun ModelLabel() = Text("模型")

@Composable
internal fun ProviderChipLabel(item: AiProvider) = Text(item.label)
