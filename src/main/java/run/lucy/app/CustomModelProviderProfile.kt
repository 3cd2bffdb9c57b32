/*
 * Holds the settings for one custom model provider as plain values.
 */
package run.lucy.app

data class CustomModelProviderProfile(
    val providerID: String,
    val baseURL: String,
    val modelID: String,
    val apiKey: String,
    val apiKeyEnv: String
)
