/*
 * Draws the settings tab as one lazy list in three groups: AI settings, saved accounts, and sync
 * plus appearance. The AI fields are local drafts seeded from state.aiConfig, and they reach
 * AppViewModel only when Save or Test builds an AiConfig from them. The account buttons, the sync
 * switch and the theme choices act at once: the first two go through AppViewModel and the theme
 * through the ThemeSettings found in LocalThemeSettings. SwitchRow and ChoiceRow are the row
 * shapes shared by the AI and appearance groups.
 */
package com.obnevio.mcinsight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnevio.mcinsight.AppUiState
import com.obnevio.mcinsight.AppViewModel
import com.obnevio.mcinsight.data.AiConfig
import com.obnevio.mcinsight.ui.theme.LocalThemeSettings
import com.obnevio.mcinsight.ui.theme.SeedColors
import com.obnevio.mcinsight.ui.theme.ThemeMode

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row takes the toggle and the Switch gets a null handler, so a tap on the label or
    // on the switch flips the value once and the row reads as a single toggle node; clicking the
    // label text, as SettingsTest does, toggles it.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun <T> ChoiceRow(choices: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip shows as selected when its choice equals selected, so one chip lights when
        // selected is among the choices and none lights when it is not.
        items(choices) { choice ->
            FilterChip(selected = choice == selected, onClick = { onSelect(choice) }, label = { Text(label(choice)) })
        }
    }
}

@Composable
internal fun SettingsTab(state: AppUiState, viewModel: AppViewModel, modifier: Modifier) {
    val theme = LocalThemeSettings.current
    val saved = state.aiConfig
    // Each draft is keyed on the saved config: edits survive recreation, but when state.aiConfig
    // changes, for example after a save, the drafts are rebuilt from the new value.
    val enabled = rememberSaveable(saved) { mutableStateOf(saved.enabled) }
    val provider = rememberSaveable(saved) { mutableStateOf(saved.provider) }
    val apiKey = rememberSaveable(saved) { mutableStateOf(saved.apiKey) }
    // Plain remember, so the key is hidden again after the activity is recreated.
    val keyVisible = remember { mutableStateOf(false) }
    val model = rememberSaveable(saved) { mutableStateOf(saved.model) }
    val baseUrl = rememberSaveable(saved) { mutableStateOf(saved.baseUrl) }
    // A lambda rather than a value, so each click reads the drafts as they stand at that moment.
    val config = { AiConfig(enabled.value, provider.value, apiKey.value, model.value, baseUrl.value) }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Heading("AI 设置") }
        item { SwitchRow("启用 AI 解读", enabled.value) { enabled.value = it } }
        item { ProviderChipsItem(provider, baseUrl, model)(this) }
        item { ApiKeyField(apiKey, keyVisible)(this) }
        item { ModelField(model)(this) }
        item {
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = { baseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("接口地址（HTTPS）") },
                singleLine = true,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.saveAiConfig(config()) }) { Text("保存") }
                // Test is disabled while a request is running; Save stays enabled.
                OutlinedButton(onClick = { viewModel.testAi(config()) }, enabled = !state.aiBusy) { Text("测试连接") }
            }
        }
        item { Heading("账号") }
        // Rows are keyed by email, which the lazy list requires to be unique among the saved
        // accounts.
        items(state.savedAccounts, key = { it.email }) { account ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(account.nickname, fontWeight = FontWeight.Medium)
                    Text(account.email, style = MaterialTheme.typography.bodySmall)
                }
                // The current account gets a label instead of switch and delete buttons, so it
                // cannot be removed from this list.
                if (account.email == state.email) {
                    Text("当前", style = MaterialTheme.typography.labelLarge)
                } else {
                    TextButton(onClick = { viewModel.switchAccount(account.email) }) { Text("切换") }
                    IconButton(onClick = { viewModel.removeAccount(account.email) }) {
                        Icon(Icons.Outlined.Delete, contentDescription = "删除账号 ${account.email}")
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::addAccount) { Text("添加账号") }
                OutlinedButton(onClick = viewModel::logout) { Text("退出登录") }
            }
        }
        item { Heading("同步与外观") }
        // Reads state.backgroundSync directly, so the switch shows what AppViewModel holds rather
        // than a draft.
        item { SwitchRow("每日后台同步", state.backgroundSync, viewModel::setBackgroundSync) }
        item { ChoiceRow(ThemeMode.entries, theme.mode, { it.label }) { theme.update(mode = it) } }
        // The choices are the indices of SeedColors, and each chip shows the first part of its
        // pair.
        item { ChoiceRow(SeedColors.indices.toList(), theme.seedIndex, { SeedColors[it].first }) { theme.update(seedIndex = it) } }
        item { SwitchRow("动态取色（Android 12 起）", theme.dynamicColor) { theme.update(dynamicColor = it) } }
    }
}
