/*
 * Builds the chat navigation drawer: a search field, a lazy list and a settings row pinned below.
 * With an empty trimmed query the list shows every thread grouped by its group label. Otherwise it
 * shows only threads whose own text or message sources match, each followed by its message hits.
 * Rename, archive and delete start from a long-press menu opened per thread: rename and delete go
 * through confirmation dialogs, while archive runs at once. All of this is local Compose state in
 * ChatDrawerContent, results leave through callbacks keyed by thread id, and
 * chatDrawerSearchMatches supplies the per-message hits.
 */
package run.lucy.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatSearchTextMatcher

/**
 * Search hits of one thread for a query: each message source that contains it, with a preview
 * around the first hit. A thread whose own texts match but none of its messages gets no entries.
 */
internal fun chatDrawerSearchMatches(thread: ChatDrawerThreadItem, query: String): List<ChatDrawerSearchMatch> {
    // A blank or whitespace-only query returns no hits here.
    if (query.isBlank()) return emptyList()
    // mapNotNull drops every source for which previewSnippet finds nothing. The result keeps
    // source order and holds at most one entry per source, however often the query occurs in it.
    return thread.messageSearchSources.mapNotNull { source ->
        ChatSearchTextMatcher.previewSnippet(source.text, query)?.let { preview ->
            ChatDrawerSearchMatch(
                messageId = source.messageId,
                sourceLabel = source.sourceLabel,
                role = source.role,
                preview = preview,
            )
        }
    }
}

/**
 * The drawer: search field, then either the thread list (grouped, long press for rename / archive /
 * delete) or, while a query is typed, the threads and messages that contain it.
 */
@Composable
internal fun ChatDrawerContent(
    threads: List<ChatDrawerThreadItem>,
    onSelectThread: (String?) -> Unit,
    onOpenSearchResult: (String?, String, String) -> Unit,
    onRenameThread: (String, String) -> Unit,
    onArchiveThread: (String) -> Unit,
    onDeleteThread: (String) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All drawer state is remembered locally: the query, the thread whose long-press menu is open
    // together with its row bounds, and the threads waiting for rename or delete confirmation.
    // contextMenu holds a single value, so at most one menu is open at a time.
    var query by remember { mutableStateOf("") }
    var contextMenu by remember { mutableStateOf<DrawerThreadContextMenuState?>(null) }
    var renaming by remember { mutableStateOf<ChatDrawerThreadItem?>(null) }
    var deleting by remember { mutableStateOf<ChatDrawerThreadItem?>(null) }
    Column(modifier = modifier.fillMaxHeight().padding(top = 12.dp)) {
        TextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = { Text("搜索对话") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing the query switches the list back to the grouped thread view.
                    IconButton(onClick = { query = "" }) { Icon(Icons.Outlined.Cancel, contentDescription = "清除搜索") }
                }
            },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .testTag("chatDrawerSearchField"),
        )
        // Matching uses the trimmed query, so " abc " searches for "abc". A query of spaces alone
        // shows the grouped list rather than an empty result.
        val trimmedQuery = query.trim()
        LazyColumn(modifier = Modifier.weight(1f).padding(top = 8.dp)) {
            if (trimmedQuery.isEmpty()) {
                // groupBy keeps the order in which each group first appears and the thread order
                // within it, so the incoming thread order decides the section order. A group that
                // appears again later is merged into its first section.
                threads.groupBy { it.group }.forEach { (group, groupThreads) ->
                    item(key = "group:$group") {
                        Text(
                            text = group,
                            color = LucySurfaceColors.TertiaryText,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
                        )
                    }
                    // Thread ids serve as item keys and must be unique across the whole list,
                    // because LazyColumn rejects duplicate keys.
                    items(groupThreads, key = { it.id }) { thread ->
                        ChatDrawerThreadRow(
                            thread = thread,
                            onClick = { onSelectThread(thread.id) },
                            onLongPress = { bounds -> contextMenu = DrawerThreadContextMenuState(thread, bounds) },
                        )
                        // The menu is composed inside the row of the thread it belongs to, so only
                        // the row whose id matches shows it. Each action closes the menu first.
                        // Rename and delete then only set state for their dialogs, while archive
                        // calls out immediately without confirmation.
                        if (contextMenu?.thread?.id == thread.id) {
                            DropdownMenu(expanded = true, onDismissRequest = { contextMenu = null }) {
                                DropdownMenuItem(text = { Text("重命名") }, onClick = {
                                    contextMenu = null
                                    renaming = thread
                                })
                                DropdownMenuItem(text = { Text("归档") }, onClick = {
                                    contextMenu = null
                                    onArchiveThread(thread.id)
                                })
                                DropdownMenuItem(text = { Text("删除", color = Color(0xFFFF3B30)) }, onClick = {
                                    contextMenu = null
                                    deleting = thread
                                })
                            }
                        }
                    }
                }
            } else {
                // A thread is listed when any of its message sources matches or its own searchText
                // does. A thread that matches only on its own text shows its row with no hit rows
                // under it.
                threads.forEach { thread ->
                    val matches = chatDrawerSearchMatches(thread, trimmedQuery)
                    val threadMatches = ChatSearchTextMatcher.containsMatch(thread.searchText, trimmedQuery)
                    if (matches.isEmpty() && !threadMatches) return@forEach
                    // Search rows use a "search:" key prefix. Long press does nothing here, so the
                    // context menu can only be reached from the grouped view.
                    item(key = "search:${thread.id}") {
                        ChatDrawerThreadRow(
                            thread = thread,
                            onClick = { onSelectThread(thread.id) },
                            onLongPress = {},
                        )
                    }
                    // The key combines thread id, message id, source label and preview hash,
                    // because one message can produce several hits from different sources. A tap
                    // reports the thread id, the message id and the trimmed query.
                    items(matches, key = { "search:${thread.id}:${it.messageId}:${it.sourceLabel}:${it.preview.hashCode()}" }) { match ->
                        ChatDrawerSearchResultRow(
                            match = match,
                            query = trimmedQuery,
                            onClick = { onOpenSearchResult(thread.id, match.messageId, trimmedQuery) },
                        )
                    }
                }
            }
        }
        // The LazyColumn takes the remaining height through weight(1f), so this settings row stays
        // visible at the bottom however long the list grows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenSettings)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Outlined.Settings, contentDescription = null, tint = LucySurfaceColors.InputIcon)
            Text(text = "设置", color = LucySurfaceColors.PrimaryText, fontSize = 15.sp)
        }
    }
    // The rename field is seeded from the thread's current title. The draft leaves composition
    // when the dialog closes, so each opening starts fresh. Save is disabled for a blank title,
    // and the dialog closes before the trimmed title is sent.
    renaming?.let { thread ->
        var title by remember(thread.id) { mutableStateOf(thread.title) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名对话") },
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    enabled = title.isNotBlank(),
                    onClick = {
                        renaming = null
                        onRenameThread(thread.id, title.trim())
                    },
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
        )
    }
    // Delete needs confirmation: the dialog shows the thread title and calls onDeleteThread only
    // from the confirm button. Dismissing just clears the pending thread.
    deleting?.let { thread ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除对话") },
            text = { Text(thread.title) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    onDeleteThread(thread.id)
                }) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
        )
    }
}

/**
 * Row used by both list modes. Its bounds in root coordinates are recorded on each layout and
 * passed to onLongPress, so the menu state carries where the row was last placed. Before the first
 * layout the bounds are Rect.Zero.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatDrawerThreadRow(
    thread: ChatDrawerThreadItem,
    onClick: () -> Unit,
    onLongPress: (Rect) -> Unit,
) {
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .background(
                if (thread.selected) LucySurfaceColors.ButtonSoftBackground else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .onGloballyPositioned { bounds = it.boundsInRoot() }
            .combinedClickable(onClick = onClick, onLongClick = { onLongPress(bounds) })
            .semantics { contentDescription = thread.contentDescription }
            .testTag("chatDrawerThread")
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = thread.title,
                color = LucySurfaceColors.PrimaryText,
                fontSize = 15.sp,
                fontWeight = if (thread.selected) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank time label or agent name is filtered out before joining, so a thread with
            // only one of them shows it without a stray separator, and a thread with neither shows
            // an empty line.
            Text(
                text = listOf(thread.timeLabel, thread.agentName).filter { it.isNotBlank() }.joinToString(" · "),
                color = LucySurfaceColors.TertiaryText,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // An unread thread gets a small dot in a fixed colour at the end of the row.
        if (thread.hasUnread) {
            Box(Modifier.size(8.dp).background(Color(0xFFFF3B30), CircleShape))
        }
    }
}

/**
 * Hit row indented under its thread row. It shows the source label above a preview of at most two
 * lines, with the query highlighted by searchHighlightedText.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatDrawerSearchResultRow(
    match: ChatDrawerSearchMatch,
    query: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick)
            .testTag("chatDrawerSearchResult")
            .padding(start = 32.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
    ) {
        Text(text = match.sourceLabel, color = LucySurfaceColors.TertiaryText, fontSize = 11.sp)
        Text(
            text = searchHighlightedText(match.preview, query),
            color = LucySurfaceColors.PrimaryText,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
