/*
 * Turns the settings page's drafts into a single save. The callable class holds two save
 * callbacks, the model source and five text drafts, and passes them all to
 * saveCurrentModelConfiguration when it is invoked. That function checks the source and runs
 * exactly one of the two callbacks.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.MutableState

internal class ConversationSettingsPageSaveAction(
    private val onSaveCustomModelProvisioningSettingsAndConfiguration: (
        providerID: String,
        baseURL: String,
        modelID: String,
        apiKey: String,
        apiKeyEnv: String,
    ) -> Unit,
    private val onSaveModelConfiguration: () -> Unit,
    private val modelSource: MutableState<ConversationModelSource>,
    private val customProviderIDDraft: MutableState<String>,
    private val customBaseURLDraft: MutableState<String>,
    private val customModelIDDraft: MutableState<String>,
    private val customAPIKeyDraft: MutableState<String>,
    private val customAPIKeyEnvDraft: MutableState<String>,
) : () -> Unit {
    /**
     * Drafts are read from their MutableState only at this point, so edits made after the action
     * was built are saved.
     */
    override fun invoke() {
        saveCurrentModelConfiguration(
            onSaveCustomModelProvisioningSettingsAndConfiguration = onSaveCustomModelProvisioningSettingsAndConfiguration,
            onSaveModelConfiguration = onSaveModelConfiguration,
            modelSource = modelSource,
            customProviderIDDraft = customProviderIDDraft,
            customBaseURLDraft = customBaseURLDraft,
            customModelIDDraft = customModelIDDraft,
            customAPIKeyDraft = customAPIKeyDraft,
            customAPIKeyEnvDraft = customAPIKeyEnvDraft,
        )
    }
}

internal fun saveCurrentModelConfiguration(
    onSaveCustomModelProvisioningSettingsAndConfiguration: (String, String, String, String, String) -> Unit,
    onSaveModelConfiguration: () -> Unit,
    modelSource: MutableState<ConversationModelSource>,
    customProviderIDDraft: MutableState<String>,
    customBaseURLDraft: MutableState<String>,
    customModelIDDraft: MutableState<String>,
    customAPIKeyDraft: MutableState<String>,
    customAPIKeyEnvDraft: MutableState<String>,
) {
    // Only CustomCompatible takes the custom path, and every other source falls to the else
    // branch.
    if (modelSource.value == ConversationModelSource.CustomCompatible) {
        // The values go in the order provider ID, base URL, model ID, API key, key env. The
        // parameters are positional Strings, so a swap still compiles. Each value is trimmed, so "
        // abc " becomes "abc", and a blank draft arrives as an empty string because nothing is
        // validated here.
        onSaveCustomModelProvisioningSettingsAndConfiguration(
            customProviderIDDraft.value.trim(),
            customBaseURLDraft.value.trim(),
            customModelIDDraft.value.trim(),
            customAPIKeyDraft.value.trim(),
            customAPIKeyEnvDraft.value.trim(),
        )
    } else {
        // The custom drafts are ignored on this path.
        onSaveModelConfiguration()
    }
}
