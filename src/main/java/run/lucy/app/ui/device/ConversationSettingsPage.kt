/*
 * Renders the device's conversation settings from DeviceScreenState and reports every change
 * through callbacks, keeping only the source choice, drafts and dialog flag locally. Custom model
 * drafts are remembered against their stored values and reset when state delivers new ones, and
 * auxiliary drafts are replaced by an empty map on a device switch. The source choice switches
 * between the cloud model picker and the custom provider form. The shared save button pushes
 * custom auxiliary drafts before running ConversationSettingsPageSaveAction, and the render cache
 * is cleared only after a confirmation dialog.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import run.lucy.app.BusyInputMode
import run.lucy.app.CephalonModelOption
import run.lucy.app.HermesAuxiliaryModelPreference
import run.lucy.app.HermesAuxiliaryModelPreferenceMode
import run.lucy.app.HermesModelSlot

/**
 * Conversation settings of the bound device: the model (Cephalon cloud or a custom compatible
 * provider), auxiliary models, image input, busy input, attachment storage and the media render
 * cache. Model changes are staged on the device and saved or discarded together.
 */
@Composable
fun ConversationSettingsPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshModelOptions: () -> Unit,
    onSelectModel: (CephalonModelOption) -> Unit,
    onRefreshHermesModelConfig: () -> Unit,
    onSaveModelConfiguration: () -> Unit,
    onDiscardModelConfiguration: () -> Unit,
    onRetryModelProvisioning: () -> Unit,
    onToggleHermesNativeImageInput: (Boolean) -> Unit,
    onToggleCustomModelProvisioning: (Boolean) -> Unit,
    onToggleAutomaticModelProvisioning: (Boolean) -> Unit,
    onSelectBusyInputMode: (BusyInputMode) -> Unit,
    onToggleAttachmentStorageToDeviceFiles: (Boolean) -> Unit,
    onSelectCustomModelProviderProfile: (String?) -> Unit,
    onRemoveCustomModelProviderProfile: (String) -> Unit,
    onSaveCustomModelProvisioningSettings: (String, String, String, String, String) -> Unit,
    onSaveCustomModelProvisioningSettingsAndConfiguration: (String, String, String, String, String) -> Unit,
    onSaveAuxiliaryModelPreferenceAndConfiguration: (HermesAuxiliaryModelPreference) -> Unit,
    onClearMediaRenderCache: () -> Unit,
) {
    // The local source choice is recreated from customModelProvisioningEnabled whenever that flag
    // changes; a click sets it at once, so the list switches branches before the toggle callback's
    // result comes back through state.
    val modelSource = remember(state.customModelProvisioningEnabled) {
        mutableStateOf(if (state.customModelProvisioningEnabled) ConversationModelSource.CustomCompatible else ConversationModelSource.CephalonCloud)
    }
    // Each draft is keyed by its stored value. When state brings a different value, for example
    // after another provider profile is selected, the remembered holder is replaced and any
    // unsaved typing in that field is dropped. While the stored value stays the same, typing
    // survives recomposition.
    val customProviderIDDraft = remember(state.customModelProviderID) { mutableStateOf(state.customModelProviderID) }
    val customBaseURLDraft = remember(state.customModelBaseURL) { mutableStateOf(state.customModelBaseURL) }
    val customModelIDDraft = remember(state.customModelID) { mutableStateOf(state.customModelID) }
    val customAPIKeyDraft = remember(state.customModelAPIKey) { mutableStateOf(state.customModelAPIKey) }
    val customAPIKeyEnvDraft = remember(state.customModelAPIKeyEnv) { mutableStateOf(state.customModelAPIKeyEnv) }
    // Rebuilt on every recomposition from the MutableState holders themselves rather than their
    // values, so when invoked it can read the drafts as they are at click time; which save
    // callback it calls is decided inside it.
    val saveAction = ConversationSettingsPageSaveAction(
        onSaveCustomModelProvisioningSettingsAndConfiguration = onSaveCustomModelProvisioningSettingsAndConfiguration,
        onSaveModelConfiguration = onSaveModelConfiguration,
        modelSource = modelSource,
        customProviderIDDraft = customProviderIDDraft,
        customBaseURLDraft = customBaseURLDraft,
        customModelIDDraft = customModelIDDraft,
        customAPIKeyDraft = customAPIKeyDraft,
        customAPIKeyEnvDraft = customAPIKeyEnvDraft,
    )
    // Typed values of the auxiliary slots set to Custom; handed over with the slot's mode when saving.
    val auxiliaryDrafts = remember(state.currentDeviceId) { mutableStateMapOf<HermesModelSlot, HermesAuxiliaryModelPreference>() }
    // Drives the confirmation dialog at the end of the page; the cache is cleared only from that
    // dialog's confirm button.
    var clearCacheConfirm by remember { mutableStateOf(false) }
    // True while a configuration is being applied or refreshed; it disables reading, retrying,
    // saving, discarding and the auxiliary mode buttons, so none of them can be pressed while one
    // of these operations runs.
    val busy = state.isModelConfigurationApplying || state.isModelConfigurationRefreshing

    // Runs on first display and again on each device switch: the device configuration is requested
    // every time, while the model list is fetched only when none is loaded yet.
    LaunchedEffect(state.currentDeviceId) {
        onRefreshHermesModelConfig()
        if (state.modelOptions.isEmpty()) onRefreshModelOptions()
    }

    DevicePageScaffold("对话设置", "chatSettingsDeviceConversationPage", backTitle = "返回", onBack = onBack) {
        item { SectionTitle("当前配置", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    DeviceInfoDisplayRow("设备模型配置", state.currentDeviceModelConfigSummary, testTag = "conversationModelConfigSummary")
                    // The provisioning message appears only when it is non-null, in the
                    // destructive colour when state marks it as an error.
                    state.modelProvisioningStatusMessage?.let { message ->
                        Text(
                            message,
                            Modifier.padding(horizontal = DeviceConversationRowHorizontalPadding),
                            color = if (state.modelProvisioningStatusIsError) deviceDestructive() else deviceSecondaryText(),
                            fontSize = deviceTokens.listCaptionSize,
                        )
                    }
                    Row(Modifier.padding(horizontal = 6.dp)) {
                        TextButton(enabled = !busy, onClick = onRefreshHermesModelConfig) { Text("读取配置") }
                        // Retry is offered only when state flags the last provisioning attempt as
                        // retryable.
                        if (state.modelProvisioningStatusRetryable) {
                            TextButton(enabled = !busy, onClick = onRetryModelProvisioning) { Text("重试") }
                        }
                    }
                    // Automatic provisioning is a direct toggle, independent of the staged model
                    // changes.
                    ConversationSwitchRow("自动配置模型", "登录后自动把模型配置写入设备。", state.automaticModelProvisioningEnabled, "conversationAutomaticProvisioningSwitch", onToggleAutomaticModelProvisioning)
                }
            }
        }
        item { SectionTitle("模型来源", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // Each row sets the local source and then reports whether custom provisioning
                    // should be on, which is true only for CustomCompatible, so picking the cloud
                    // row turns it off.
                    listOf(ConversationModelSource.CephalonCloud, ConversationModelSource.CustomCompatible).forEach { source ->
                        ConversationChoiceRow(source.title, null, modelSource.value == source, "conversationModelSource${source.name}") {
                            modelSource.value = source
                            onToggleCustomModelProvisioning(source == ConversationModelSource.CustomCompatible)
                        }
                    }
                }
            }
        }
        // Only one model section is composed: the cloud list for CephalonCloud, otherwise the
        // custom provider form.
        if (modelSource.value == ConversationModelSource.CephalonCloud) {
            item {
                SectionTitleRow("端脑云模型") {
                    TextButton(onClick = onRefreshModelOptions, modifier = Modifier.padding(end = deviceHorizontalPadding)) { Text("刷新") }
                }
            }
            item {
                DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                    Column {
                        // Loading, error and option rows can show together. An option is marked
                        // selected when its id equals state.selectedModel, and a blank pricing
                        // summary becomes null, so that row shows no detail line.
                        if (state.modelOptionsLoading) ConversationCaption("正在读取模型列表")
                        state.modelOptionsError?.let { ConversationCaption(it, isError = true) }
                        state.modelOptions.forEach { option ->
                            ConversationChoiceRow(option.displayName, option.pricingSummary.takeIf { it.isNotBlank() }, option.id == state.selectedModel, "conversationModelOption_${option.id}") {
                                onSelectModel(option)
                            }
                        }
                        // Pricing lines from state follow all the options, whichever one is
                        // selected.
                        state.modelPricingLines.forEach { ConversationCaption(it) }
                    }
                }
            }
        } else {
            item { SectionTitle("自定义兼容模型", Modifier.padding(horizontal = deviceHorizontalPadding)) }
            item {
                DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                    Column(Modifier.padding(scaledDeviceCardPadding()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tapping a profile's text selects it by providerID, and the entry whose
                        // providerID equals selectedCustomModelProviderProfileID is drawn in the
                        // accent colour.
                        state.customModelProviderProfiles.forEach { profile ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${profile.providerID} · ${profile.modelID}",
                                    Modifier.weight(1f).clickable { onSelectCustomModelProviderProfile(profile.providerID) },
                                    color = if (profile.providerID == state.selectedCustomModelProviderProfileID) deviceAccent() else devicePrimaryText(),
                                    fontSize = deviceTokens.listTextSize,
                                )
                                // Removal is reported by providerID straight away, with no
                                // confirmation step.
                                TextButton(onClick = { onRemoveCustomModelProviderProfile(profile.providerID) }) { Text("删除", color = deviceDestructive()) }
                            }
                        }
                        // Passes null as the selection; the button appears only when at least one
                        // profile exists.
                        if (state.customModelProviderProfiles.isNotEmpty()) {
                            TextButton(onClick = { onSelectCustomModelProviderProfile(null) }) { Text("新建配置") }
                        }
                        // The fields write straight into the drafts without trimming; the API key
                        // field is the only one marked secure.
                        CustomModelField("Provider ID", "deepseek", customProviderIDDraft.value, { customProviderIDDraft.value = it })
                        CustomModelField("Base URL", "https://", customBaseURLDraft.value, { customBaseURLDraft.value = it })
                        CustomModelField("模型 ID", "model", customModelIDDraft.value, { customModelIDDraft.value = it })
                        CustomModelField("API Key", "sk-...", customAPIKeyDraft.value, { customAPIKeyDraft.value = it }, isSecure = true)
                        CustomModelField("API Key 环境变量", "LUCY_API_KEY", customAPIKeyEnvDraft.value, { customAPIKeyEnvDraft.value = it })
                        // Saves only the custom provider settings, with each draft trimmed, so
                        // typing " deepseek " sends "deepseek". The trimmed text reaches the
                        // drafts only if state returns it and their keys change.
                        DeviceBlackButton(
                            title = "保存自定义设置",
                            onClick = {
                                onSaveCustomModelProvisioningSettings(
                                    customProviderIDDraft.value.trim(),
                                    customBaseURLDraft.value.trim(),
                                    customModelIDDraft.value.trim(),
                                    customAPIKeyDraft.value.trim(),
                                    customAPIKeyEnvDraft.value.trim(),
                                )
                            },
                            testTag = "conversationSaveCustomSettingsButton",
                        )
                    }
                }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled when not busy and at least one of these holds: there are staged changes,
                // the custom source is chosen, or any auxiliary draft exists. For example, a cloud
                // source with no staged changes and an empty draft map leaves it disabled, and
                // typing one character in a Custom slot enables it.
                Column(Modifier.weight(1f)) {
                    // Custom auxiliary drafts go out first, one callback per slot that is in
                    // Custom mode and has a draft, with only the five text fields taken from the
                    // draft. saveAction then runs for the main model, and drafts for slots not in
                    // Custom mode are skipped.
                    DeviceBlueButton(
                        title = "保存到设备",
                        icon = DeviceIconKind.Save,
                        onClick = {
                            state.auxiliaryModelPreferences.forEach { preference ->
                                val draft = auxiliaryDrafts[preference.slot]
                                if (draft != null && preference.mode == HermesAuxiliaryModelPreferenceMode.Custom) {
                                    onSaveAuxiliaryModelPreferenceAndConfiguration(
                                        preference.copy(providerID = draft.providerID, baseURL = draft.baseURL, modelID = draft.modelID, apiKey = draft.apiKey, apiKeyEnv = draft.apiKeyEnv),
                                    )
                                }
                            }
                            saveAction()
                        },
                        fillMaxWidth = true,
                        enabled = !busy && (state.hasModelConfigurationChanges || modelSource.value == ConversationModelSource.CustomCompatible || auxiliaryDrafts.isNotEmpty()),
                        showsProgress = state.isModelConfigurationApplying,
                        testTag = "conversationSaveModelConfigurationButton",
                    )
                }
                // Discard is offered only while state reports staged model changes.
                if (state.hasModelConfigurationChanges) {
                    TextButton(enabled = !busy, onClick = onDiscardModelConfiguration) { Text("放弃修改") }
                }
            }
        }
        item { SectionTitle("辅助模型", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // This warning caption is shown whenever state reports the auxiliary set as
                    // incomplete.
                    if (!state.auxiliaryModelsComplete) ConversationCaption("部分辅助模型尚未配置。", isError = true)
                    // One block per preference, in state order; the slot's observed summary line
                    // appears only when state has one.
                    state.auxiliaryModelPreferences.forEach { preference ->
                        val observed = state.observedAuxiliaryModelSummaries[preference.slot]
                        Column(Modifier.padding(horizontal = DeviceConversationRowHorizontalPadding, vertical = 6.dp)) {
                            Text(preference.slot.title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize)
                            observed?.let { Text(it, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize) }
                            Row {
                                // Every mode gets a button, and the current mode's button is
                                // disabled. A click saves at once a copy of the stored preference
                                // with only the mode changed, so any unsaved draft text for that
                                // slot is not included.
                                HermesAuxiliaryModelPreferenceMode.entries.forEach { mode ->
                                    TextButton(
                                        enabled = !busy && mode != preference.mode,
                                        onClick = { onSaveAuxiliaryModelPreferenceAndConfiguration(preference.copy(mode = mode)) },
                                    ) { Text(mode.title) }
                                }
                            }
                            // Editing fields appear only for Custom slots and show the draft if
                            // one exists, otherwise the stored preference.
                            if (preference.mode == HermesAuxiliaryModelPreferenceMode.Custom) {
                                val draft = auxiliaryDrafts[preference.slot] ?: preference
                                // Each edit starts from the current draft, or from the stored
                                // preference on the first edit, and stores the changed copy. For
                                // example, editing the base URL of a stored preference with model
                                // ID m1 produces a draft that still carries m1 alongside the new
                                // base URL.
                                val edit = { change: HermesAuxiliaryModelPreference.() -> HermesAuxiliaryModelPreference ->
                                    auxiliaryDrafts[preference.slot] = (auxiliaryDrafts[preference.slot] ?: preference).change()
                                }
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    CustomModelField("Provider ID", "deepseek", draft.providerID, { value -> edit { copy(providerID = value) } })
                                    CustomModelField("Base URL", "https://", draft.baseURL, { value -> edit { copy(baseURL = value) } })
                                    CustomModelField("模型 ID", "model", draft.modelID, { value -> edit { copy(modelID = value) } })
                                    CustomModelField("API Key", "sk-...", draft.apiKey, { value -> edit { copy(apiKey = value) } }, isSecure = true)
                                    CustomModelField("API Key 环境变量", "LUCY_API_KEY", draft.apiKeyEnv, { value -> edit { copy(apiKeyEnv = value) } })
                                }
                            }
                        }
                    }
                }
            }
        }
        item { SectionTitle("对话行为", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // The checked state comes from whether the image input mode uses native
                    // multimodal input; the toggle reports the new value without changing any
                    // local state.
                    ConversationSwitchRow("原生图片输入", "图片直接交给多模态模型。", state.hermesImageInputMode.usesNativeMultimodalInput, "conversationNativeImageSwitch", onToggleHermesNativeImageInput)
                    DeviceDivider(startPadding = DeviceConversationRowHorizontalPadding)
                    // One radio row per BusyInputMode entry, selected when it equals
                    // state.busyInputMode.
                    BusyInputMode.entries.forEach { mode ->
                        ConversationChoiceRow("回复中发送：${mode.title}", mode.subtitle, state.busyInputMode == mode, "conversationBusyInput${mode.name}") {
                            onSelectBusyInputMode(mode)
                        }
                    }
                    DeviceDivider(startPadding = DeviceConversationRowHorizontalPadding)
                    // The storage label from state is used as this row's detail line.
                    ConversationSwitchRow("附件存到设备文件", state.attachmentStorageLabel, state.attachmentStorageToDeviceFiles, "conversationAttachmentStorageSwitch", onToggleAttachmentStorageToDeviceFiles)
                    DeviceDivider(startPadding = DeviceConversationRowHorizontalPadding)
                    // The row only opens the confirmation dialog and shows the current cache size
                    // as its value.
                    DeviceMenuRow(DeviceIconKind.Delete, "媒体渲染缓存", state.mediaRenderCacheSize, { clearCacheConfirm = true }, "conversationClearMediaCacheRow")
                }
            }
        }
    }

    // Dismissing or cancelling just closes the dialog; confirming closes it before reporting the
    // clear.
    if (clearCacheConfirm) {
        AlertDialog(
            onDismissRequest = { clearCacheConfirm = false },
            title = ClearCacheLabel,
            confirmButton = {
                TextButton(onClick = {
                    clearCacheConfirm = false
                    onClearMediaRenderCache()
                }, content = ClearLabel)
            },
            dismissButton = { TextButton(onClick = { clearCacheConfirm = false }, content = CancelSecondaryLabel) },
        )
    }
}

/**
 * Title with an optional detail line beside a compact switch; a null or blank detail is omitted.
 * Only the switch reacts to taps, because the row itself has no click handler.
 */
@Composable
private fun ConversationSwitchRow(title: String, detail: String?, checked: Boolean, testTag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = DeviceConversationRowMinHeight)
            .testTag(testTag)
            .padding(horizontal = DeviceConversationRowHorizontalPadding, vertical = DeviceConversationRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DeviceConversationRowDetailGap)) {
            Text(title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Medium)
            if (!detail.isNullOrBlank()) Text(detail, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, lineHeight = DeviceAdvancedDetailLineHeight)
        }
        DeviceCompactSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            width = DeviceSettingsSwitchWidth,
            height = DeviceSettingsSwitchHeight,
            thumbSize = DeviceSettingsSwitchThumbSize,
        )
    }
}

/**
 * The whole row is one click target, exposed as a radio button whose description is only the
 * title.
 */
@Composable
private fun ConversationChoiceRow(title: String, detail: String?, selected: Boolean, testTag: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = DeviceConversationRowMinHeight)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics {
                contentDescription = title
                role = Role.RadioButton
            }
            .padding(horizontal = DeviceConversationRowHorizontalPadding, vertical = DeviceConversationRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DeviceConversationRowDetailGap)) {
            Text(title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Medium)
            if (!detail.isNullOrBlank()) Text(detail, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, lineHeight = DeviceAdvancedDetailLineHeight)
        }
        Spacer(Modifier.width(8.dp))
        // Selected rows use the checked icon in the accent colour, and other rows an empty circle
        // in the secondary text colour.
        DeviceIcon(if (selected) DeviceIconKind.CheckCircle else DeviceIconKind.EmptyCircle, if (selected) deviceAccent() else deviceSecondaryText(), 20.dp, 2.dp)
    }
}

/**
 * Caption line used for loading, error, warning and pricing text; isError switches it to the
 * destructive colour.
 */
@Composable
private fun ConversationCaption(text: String, isError: Boolean = false) {
    Text(
        text,
        Modifier.padding(horizontal = DeviceConversationRowHorizontalPadding, vertical = 6.dp),
        color = if (isError) deviceDestructive() else deviceSecondaryText(),
        fontSize = deviceTokens.listCaptionSize,
    )
}
