package run.lucy.app.ui.device

/**
 * FullScreen shows the whole device settings tree (from settings and the chat chrome);
 * BottomDrawer shows only the claim flow in a drawer over the chat.
 */
enum class DeviceSheetPresentation {
    FullScreen,
    BottomDrawer,
}
