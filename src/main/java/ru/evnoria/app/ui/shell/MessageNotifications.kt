/*
 * Posts high-importance message notifications; tapping one reopens `MainActivity` with the message
 * route. `show` checks the runtime permission and the app-level switch, makes sure the channel
 * exists, builds a tap intent keyed by the tag and posts under that tag. A later message with the
 * same tag therefore replaces the earlier notification.
 */
package ru.evnoria.app.ui.shell

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.evnoria.app.MainActivity
import ru.evnoria.app.R

object MessageNotifications {
    private const val CHANNEL_ID = "messages"
    /**
     * The id is fixed, so the tag is what tells notifications apart: notify keys on the tag and id
     * pair.
     */
    private const val ID = 1

    // Unique per untagged notification so concurrent untagged messages don't overwrite each other.
    private var untagged = 0

    /**
     * The tap intent carries this action and puts the route under `EXTRA_ROUTE` for the activity
     * to read.
     */
    const val ACTION_TAP = "ru.evnoria.app.NOTIFICATION_TAP"
    const val EXTRA_ROUTE = "route"

    fun show(context: Context, title: String, body: String, tag: String, route: String) {
        if (!allowed(context)) return

        val notificationManager = NotificationManagerCompat.from(context)
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_HIGH,
        ).setName(context.getString(R.string.messages_channel_name)).build()
        // Creating a channel with an id that already exists leaves its settings intact, so this
        // can run for every message.
        notificationManager.createNotificationChannel(channel)

        // An empty tag becomes `untagged-0`, then `untagged-1`, and so on. The counter lives only
        // in memory and starts again at zero in a new process.
        val stableTag = tag.ifEmpty { "untagged-${untagged++}" }
        // The request code comes from the tag's hash, so each tag gets its own PendingIntent.
        // `FLAG_UPDATE_CURRENT` swaps in the newest route when a tag repeats.
        val intent = PendingIntent.getActivity(
            context,
            stableTag.hashCode(),
            Intent(context, MainActivity::class.java).apply {
                action = ACTION_TAP
                putExtra(EXTRA_ROUTE, route)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            notificationManager.notify(stableTag, ID, notification)
        } catch (_: SecurityException) {
            // The permission or app notification state changed after the check.
        }
    }

    private fun allowed(context: Context): Boolean {
        // Android 13 and later need the runtime permission. Older versions check only the
        // app-level switch at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
