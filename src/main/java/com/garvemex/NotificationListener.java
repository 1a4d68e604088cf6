/*
 * Notification listener with empty callbacks. NowPlayingPanel passes this service's component name
 * when it requests active media sessions.
 */
package com.garvemex;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
