// Stands in for Azure Notification Hubs' NotificationListener (the SDK is not served here).
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.content.Context;

/** Receives the pushes the hub delivers to this installation. */
public interface NotificationListener {
    void onPushNotificationReceived(Context context, NotificationMessage message);
}
