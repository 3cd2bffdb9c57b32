/*
 * Asks to highlight a query in one thread message; id defaults to a random UUID.
 */
package run.lucy.app

import java.util.UUID

data class ChatSearchHighlightRequest(
    val id: String = UUID.randomUUID().toString(),
    val threadId: String,
    val messageId: String,
    val query: String,
)
