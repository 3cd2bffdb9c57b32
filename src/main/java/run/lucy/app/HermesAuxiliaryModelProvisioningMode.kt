/*
 * Names the two provisioning modes, each with its stored string.
 */
package run.lucy.app

enum class HermesAuxiliaryModelProvisioningMode(val storageValue: String) {
    InheritMain("inherit_main"),
    Explicit("explicit"),
}
