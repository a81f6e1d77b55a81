/*
 * Handles pushes from the notification hub in two ways at once. A broadcast with the message body
 * goes to the app's own receivers, so an open screen can react. A status bar notification starts
 * the login activity in a new, cleared task with the body in its extras. On Android O and later
 * the "notifications" channel is created before posting, as a notification needs a channel there.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.aldatix.start.NewLoginActivity
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationListener as HubListener
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationMessage

/**
 * Takes the hub's pushes: the open screen shows the message (the "NotificationReceived" broadcast),
 * and the status bar notification opens the app with it (extras "openAfterNotification" and
 * "notificationMessage" for the login screen).
 */
class NotificationListener : HubListener {
    override fun onPushNotificationReceived(context: Context, message: NotificationMessage) {
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(
            Intent("NotificationReceived").setPackage(context.packageName).putExtra("message", message.body)
        )

        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK makes
        // the login screen the only activity in that task.
        val intent = Intent(context, NewLoginActivity::class.java)
            .putExtra("openAfterNotification", true)
            .putExtra("notificationMessage", message.body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not create a second one, so doing it on
            // every push is harmless.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The notification id comes from the message's hashCode; a later notify with an equal id
        // replaces the shown notification instead of adding one.
        NotificationManagerCompat.from(context).notify(message.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL = "notifications"
    }
}
