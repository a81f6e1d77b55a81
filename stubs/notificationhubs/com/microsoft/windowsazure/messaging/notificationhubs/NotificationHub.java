// Stands in for Azure Notification Hubs' NotificationHub (the SDK is not served here): the device's hub registration.
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.app.Application;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tags this installation is registered under and the listener that receives its pushes. Kept in memory for the
 * process; no push service is reached.
 */
public final class NotificationHub {
    private static NotificationListener listener;
    private static final Set<String> tags = new LinkedHashSet<>();

    private NotificationHub() {
    }

    public static void start(Application application, String hubName, String connectionString) {
    }

    public static void setListener(NotificationListener listener) {
        NotificationHub.listener = listener;
    }

    public static boolean addTag(String tag) {
        return tags.add(tag);
    }

    public static boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** A copy, so that tags can be removed while it is walked. */
    public static Iterable<String> getTags() {
        return new ArrayList<>(tags);
    }
}
