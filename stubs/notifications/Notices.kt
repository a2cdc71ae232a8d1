// Stand-ins for an obfuscated notification builder and its big-text style; they hand on to androidx.core's
// NotificationCompat.
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

class NoticeBuilder(private val context: Context, private val channel: String) {
    /** Holds the small icon until build(). */
    @JvmField
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = NotificationCompat.PRIORITY_DEFAULT
    var contentIntent: PendingIntent? = null
    private var style: BigTextStyle? = null
    private var autoCancel = false

    fun setStyle(style: BigTextStyle) {
        this.style = style
    }

    fun setAutoCancel(autoCancel: Boolean) {
        this.autoCancel = autoCancel
    }

    fun build(): Notification? {
        // Only notification.icon is carried over, so other fields set on notification never reach
        // the built Notification, unlike NotificationCompat.Builder, which also builds from fields
        // such as when and defaults.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .setContentIntent(contentIntent)
            .setAutoCancel(autoCancel)
        style?.let { builder.setStyle(NotificationCompat.BigTextStyle().bigText(it.bigText)) }
        return builder.build()
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 5 * 1024

        /** Cuts text to the length that a notification keeps. */
        fun text(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}

class BigTextStyle {
    var bigText: CharSequence? = null
}
