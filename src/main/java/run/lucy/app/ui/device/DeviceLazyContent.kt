/*
 * Collects composable blocks in call order, and each item call appends one block to the public
 * list.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.Composable

class DeviceLazyContent {
    val items = mutableListOf<(@Composable () -> Unit)>()

    fun item(content: @Composable () -> Unit) {
        items.add(content)
    }
}
