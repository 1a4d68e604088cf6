/*
 * Provides the notification listener service that the user must enable before MusicModule may read
 * media sessions, plus a check for it.
 */
package com.garvemex.Music;

import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

public class NotificationListener extends NotificationListenerService {

    public static boolean isEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
}
