/*
 * Holds one drawer thread item together with its row rectangle measured in root coordinates.
 */
package run.lucy.app.ui.chat

import androidx.compose.ui.geometry.Rect

internal data class DrawerThreadContextMenuState(
    val thread: ChatDrawerThreadItem,
    val rowBoundsInRoot: Rect,
)
