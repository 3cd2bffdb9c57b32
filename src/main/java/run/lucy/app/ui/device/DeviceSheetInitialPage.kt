package run.lucy.app.ui.device

/**
 * The page DeviceSheetHost opens on: the device home page, or the claim list of binding options.
 */
enum class DeviceSheetInitialPage {
    Home,
    Claim,
}
