/*
 * Pairs a device account row's state with a button's bounding rectangle in root coordinates.
 */
package run.lucy.app.ui.device

import androidx.compose.ui.geometry.Rect

private data class AccountDeviceFloatingMenuState(
    val device: DeviceAccountRowState,
    val buttonBoundsInRoot: Rect,
)
