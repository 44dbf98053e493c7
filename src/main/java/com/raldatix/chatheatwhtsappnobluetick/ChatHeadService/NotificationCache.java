/*
 * Static maps, keyed by the bubble key package#name, that ChatHeadNotificationService fills for
 * each notification and other classes read back. They are plain HashMaps shared across the
 * process, and a newer notification for the same key overwrites the older entry.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadService;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

public class NotificationCache {
    public static Map<String, Bundle> notificationExtras = new HashMap<String, Bundle>();
    public static Map<String, String> notificationKeys = new HashMap<String, String>();
    public static Map<String, PendingIntent> contentIntents = new HashMap<String, PendingIntent>();
    public static Map<String, PendingIntent> actionIntents = new HashMap<String, PendingIntent>();
    public static Map<String, RemoteInput[]> replyActions = new HashMap<String, RemoteInput[]>();
    public static Map<String, PendingIntent> replyIntents = new HashMap<String, PendingIntent>();
}
