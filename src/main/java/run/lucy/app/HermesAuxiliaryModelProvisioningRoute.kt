/*
 * Describes how one model slot is provisioned: only the slot is required, and it defaults to
 * InheritMain with every override null.
 */
package run.lucy.app

data class HermesAuxiliaryModelProvisioningRoute(
    val slot: HermesModelSlot,
    val mode: HermesAuxiliaryModelProvisioningMode = HermesAuxiliaryModelProvisioningMode.InheritMain,
    val providerID: String? = null,
    val providerName: String? = null,
    val apiKey: String? = null,
    val baseURL: String? = null,
    val modelID: String? = null,
    val apiMode: String? = null,
    val keyEnv: String? = null,
)
