/*
 * Names the provisioning actions, each carrying a string key for requests.
 */
package run.lucy.app

enum class HermesPlatformProvisioningMode(val storageValue: String) {
    Configure("configure"),
    Disconnect("disconnect"),
    QrLogin("qr_login"),
    QrStatus("qr_status")
}
