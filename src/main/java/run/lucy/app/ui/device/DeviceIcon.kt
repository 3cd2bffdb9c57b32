/*
 * Draws one DeviceIconKind as a tinted Material icon of a given size. Every kind maps to an icon
 * from the Material icon sets in the build (the Fa-prefixed kinds share the nearest plain icon);
 * a null kind draws nothing, so optional icons such as a row's chevron can be left out.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.BluetoothSearching
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Monitor
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.Wifi1Bar
import androidx.compose.material.icons.outlined.WifiFind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * The Material icons carry their own stroke, so strokeWidth (the weight the callers ask for) does
 * not change how they are drawn.
 */
@Composable
fun DeviceIcon(
    kind: DeviceIconKind?,
    tint: Color,
    size: Dp,
    strokeWidth: Dp,
) {
    // A null kind returns before anything is laid out, so it takes no space at all rather than
    // leaving an empty box of the given size.
    if (kind == null) return
    // With a null contentDescription, the icon is decorative for accessibility services. Callers
    // that need a spoken label set it on the clickable element around the icon, as the hub's
    // refresh and menu buttons do.
    Icon(
        imageVector = kind.imageVector,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint,
    )
}

/**
 * With no else branch, this when expression compiles only because it names every DeviceIconKind,
 * so any new kind needs a branch here. Several kinds may share one vector.
 */
internal val DeviceIconKind.imageVector: ImageVector
    get() = when (this) {
        // Both close kinds draw the same outlined cross.
        DeviceIconKind.Close, DeviceIconKind.FaXmark -> Icons.Outlined.Close
        DeviceIconKind.ChevronLeft -> Icons.Outlined.ChevronLeft
        // The AutoMirrored icons flip horizontally in right-to-left layouts, unlike the plain
        // chevrons above and below this one.
        DeviceIconKind.ArrowBackIos -> Icons.AutoMirrored.Outlined.ArrowBackIos
        DeviceIconKind.ChevronRight, DeviceIconKind.FaChevronRight -> Icons.Outlined.ChevronRight
        // Both down kinds use the keyboard arrow icon.
        DeviceIconKind.ChevronDown, DeviceIconKind.FaChevronDown -> Icons.Outlined.KeyboardArrowDown
        // Refresh is the icon of the device list's refresh control.
        DeviceIconKind.Refresh -> Icons.Outlined.Refresh
        DeviceIconKind.Display -> Icons.Outlined.Monitor
        // Qr draws the scanner variant, and QrCode the plain code.
        DeviceIconKind.Qr -> Icons.Outlined.QrCodeScanner
        DeviceIconKind.QrCode -> Icons.Outlined.QrCode
        DeviceIconKind.Speedometer, DeviceIconKind.FaGaugeHigh -> Icons.Outlined.Speed
        DeviceIconKind.Warning -> Icons.Outlined.WarningAmber
        // ChatBubble marks the conversation settings row of the hub.
        DeviceIconKind.ChatBubble -> Icons.Outlined.ChatBubbleOutline
        DeviceIconKind.Nearby -> Icons.Outlined.NearMe
        DeviceIconKind.Antenna -> Icons.Outlined.CellTower
        // Both terminal kinds share one icon, which the remote terminal row uses.
        DeviceIconKind.Terminal, DeviceIconKind.FaTerminal -> Icons.Outlined.Terminal
        // Info and FaInfo are outlined; FaCircleInfo alone uses the filled Info icon.
        DeviceIconKind.Info, DeviceIconKind.FaInfo -> Icons.Outlined.Info
        DeviceIconKind.FaCircleInfo -> Icons.Filled.Info
        // PhotoSync and PhotoSyncBlack differ only in outlined versus filled style.
        DeviceIconKind.PhotoSync -> Icons.Outlined.CloudSync
        DeviceIconKind.PhotoSyncBlack -> Icons.Filled.CloudSync
        // PhotoStack maps to PhotoLibrary and marks the album row.
        DeviceIconKind.PhotoStack -> Icons.Outlined.PhotoLibrary
        DeviceIconKind.P2P -> Icons.Outlined.Hub
        // Wifi is the connectivity row's icon.
        DeviceIconKind.Wifi, DeviceIconKind.FaWifi -> Icons.Outlined.Wifi
        DeviceIconKind.WifiFind -> Icons.Outlined.WifiFind
        DeviceIconKind.Wifi1Bar -> Icons.Outlined.Wifi1Bar
        DeviceIconKind.Battery -> Icons.Outlined.BatteryFull
        // Bluetooth marks the Bluetooth terminal row, and BluetoothSearching is a separate vector.
        DeviceIconKind.Bluetooth -> Icons.Outlined.Bluetooth
        DeviceIconKind.BluetoothSearching -> Icons.Outlined.BluetoothSearching
        // The filled check circle is what the account list shows beside the current device.
        DeviceIconKind.CheckCircle, DeviceIconKind.FaCircleCheck -> Icons.Filled.CheckCircle
        DeviceIconKind.EmptyCircle -> Icons.Outlined.Circle
        DeviceIconKind.Clipboard -> Icons.Outlined.ContentPaste
        DeviceIconKind.SwapHoriz, DeviceIconKind.FaRightLeft -> Icons.Outlined.SwapHoriz
        // UpDown maps to the vertical swap arrows, the counterpart of SwapHoriz.
        DeviceIconKind.UpDown -> Icons.Outlined.SwapVert
        DeviceIconKind.Tray -> Icons.Outlined.Inbox
        DeviceIconKind.Clock -> Icons.Outlined.Schedule
        DeviceIconKind.Wave -> Icons.Outlined.GraphicEq
        DeviceIconKind.Search -> Icons.Outlined.Search
        DeviceIconKind.Play -> Icons.Outlined.PlayArrow
        DeviceIconKind.PlayRectangle -> Icons.Outlined.OndemandVideo
        DeviceIconKind.Checkmark -> Icons.Outlined.Check
        DeviceIconKind.Lock -> Icons.Outlined.Lock
        // MoreVert is the icon on each account row's menu button.
        DeviceIconKind.MoreVert -> Icons.Outlined.MoreVert
        DeviceIconKind.Settings -> Icons.Outlined.Settings
        DeviceIconKind.Shield -> Icons.Outlined.Shield
        DeviceIconKind.Upload -> Icons.Outlined.Upload
        DeviceIconKind.Send -> Icons.AutoMirrored.Outlined.Send
        DeviceIconKind.Add -> Icons.Outlined.Add
        // AddCircle draws the outlined variant, and it marks the add-device row.
        DeviceIconKind.AddCircle -> Icons.Outlined.AddCircleOutline
        DeviceIconKind.Archive, DeviceIconKind.FaArchive -> Icons.Outlined.Archive
        DeviceIconKind.Palette -> Icons.Outlined.Palette
        DeviceIconKind.Feedback -> Icons.Outlined.Feedback
        DeviceIconKind.History -> Icons.Outlined.History
        DeviceIconKind.ExpandLess -> Icons.Outlined.ExpandLess
        DeviceIconKind.Folder, DeviceIconKind.FaFolder -> Icons.Outlined.Folder
        DeviceIconKind.Document -> Icons.Outlined.Description
        DeviceIconKind.Pause -> Icons.Outlined.Pause
        DeviceIconKind.Stop -> Icons.Outlined.Stop
        DeviceIconKind.Save -> Icons.Outlined.Save
        DeviceIconKind.Delete, DeviceIconKind.FaTrashCan -> Icons.Outlined.Delete
        DeviceIconKind.Link, DeviceIconKind.FaLink -> Icons.Outlined.Link
        DeviceIconKind.LinkOff -> Icons.Outlined.LinkOff
        // Both server kinds use the Dns icon.
        DeviceIconKind.Server, DeviceIconKind.FaServer -> Icons.Outlined.Dns
        DeviceIconKind.Apartment -> Icons.Outlined.Apartment
        DeviceIconKind.Notifications -> Icons.Outlined.Notifications
        // GridView is the icon of the hub's apps row.
        DeviceIconKind.GridView -> Icons.Outlined.GridView
        // FaComment uses the auto-mirrored comment bubble, which differs from the outlined bubble
        // that ChatBubble draws.
        DeviceIconKind.FaComment -> Icons.AutoMirrored.Outlined.Comment
        DeviceIconKind.FaImage -> Icons.Outlined.Image
        // FaRotateRight maps to Autorenew rather than Refresh, so it looks different from the
        // list's refresh control.
        DeviceIconKind.FaRotateRight -> Icons.Outlined.Autorenew
        DeviceIconKind.FaTextHeight -> Icons.Outlined.FormatSize
        // Logout is auto-mirrored, so its arrow points the other way in right-to-left layouts.
        DeviceIconKind.FaRightFromBracket -> Icons.AutoMirrored.Outlined.Logout
        DeviceIconKind.FaUserPlus -> Icons.Outlined.PersonAdd
        DeviceIconKind.FaLightbulb -> Icons.Outlined.Lightbulb
    }
