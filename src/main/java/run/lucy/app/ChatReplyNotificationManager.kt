/*
 * Posts a notification when a chat reply finishes; tapping it reopens MainActivity with extras
 * identifying the thread. The constructor registers the channel, so notifyReplyCompleted can post
 * at any time afterwards. Each post checks permission, builds the launch intent, PendingIntent and
 * notification, then posts under an id derived from the thread.
 */
package run.lucy.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID

class ChatReplyNotificationManager(private val context: Context) {

    /**
     * Creating the channel in the constructor means it exists before any notify call, and Android
     * treats re-creating the same channel id as an update.
     */
    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = CHANNEL_DESCRIPTION
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun notifyReplyCompleted(
        threadTitle: String,
        preview: String,
        threadId: String? = null,
        conversationId: String? = null,
    ) {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant, and without it the call
        // returns silently; older versions skip the check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val title = threadTitle.trim().ifBlank { CHANNEL_NAME }
        val body = preview.trim().ifBlank { "有一条新的 Lucy 回复。" }
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_CHAT_REPLY_NOTIFICATION
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CHAT_REPLY_NOTIFICATION, true)
            // Blank ids count as absent. The conversation extra prefers conversationId and falls
            // back to the thread id, e.g. threadId " t1 " with no conversationId puts "t1" under
            // both keys.
            val normalizedThreadId = threadId?.trim()?.takeIf { it.isNotEmpty() }
            val normalizedConversationId = conversationId?.trim()?.takeIf { it.isNotEmpty() }
            normalizedThreadId?.let { putExtra(EXTRA_LOCAL_THREAD_ID, it) }
            when {
                normalizedConversationId != null -> putExtra(EXTRA_CONVERSATION_ID, normalizedConversationId)
                normalizedThreadId != null -> putExtra(EXTRA_CONVERSATION_ID, normalizedThreadId)
            }
        }
        // The request code comes from the thread id, so each thread gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras on a repeat.
        val pendingIntent = PendingIntent.getActivity(
            context,
            threadId?.hashCode() ?: 0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.lucy_logo_preview_default)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The same thread id yields the same id, so a newer reply replaces that thread's
        // notification; without one, a random UUID makes each call separate.
        val notificationId = "lucy.chat.reply.${threadId ?: UUID.randomUUID().toString()}".hashCode()
        // Any exception from notify is caught and dropped, so the caller never sees a posting
        // failure.
        runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "lucy_chat_reply"
        private const val CHANNEL_NAME = ""
        private const val CHANNEL_DESCRIPTION = "Lucy 完成回复后的通知"
        const val ACTION_CHAT_REPLY_NOTIFICATION = "run.lucy.app.action.CHAT_REPLY_NOTIFICATION"
        const val EXTRA_CHAT_REPLY_NOTIFICATION = "lucy_chat_reply_notification"
        const val EXTRA_LOCAL_THREAD_ID = "local_thread_id"
        const val EXTRA_CONVERSATION_ID = "thread_id"
    }
}
