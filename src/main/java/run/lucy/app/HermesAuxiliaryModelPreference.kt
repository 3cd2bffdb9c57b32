/*
 * Holds one model slot's auxiliary model preference: its mode plus provider, endpoint, model and
 * key strings.
 */
package run.lucy.app

data class HermesAuxiliaryModelPreference(
    val slot: HermesModelSlot,
    val mode: HermesAuxiliaryModelPreferenceMode,
    val providerID: String,
    val baseURL: String,
    val modelID: String,
    val apiKey: String,
    val apiKeyEnv: String,
)
