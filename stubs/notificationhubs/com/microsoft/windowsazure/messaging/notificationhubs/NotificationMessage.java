// Stands in for Azure Notification Hubs' NotificationMessage (the SDK is not served here).
package com.microsoft.windowsazure.messaging.notificationhubs;

import java.util.Map;

/** A push as delivered: its title, body and data pairs. */
public class NotificationMessage {
    private final String title;
    private final String body;
    private final Map<String, String> data;

    public NotificationMessage(String title, String body, Map<String, String> data) {
        this.title = title;
        this.body = body;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getData() {
        return data;
    }
}
