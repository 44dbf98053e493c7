/*
 * Turns posted notifications from two messenger package names into chat-head messages. onCreate
 * registers the local "Msg" and "delete" receivers and binds ChatHeadService, whose instance lands
 * in the static chatHeadService field through the connection callback. onNotificationPosted
 * filters by package and by the enabled preferences, then parses the notification title into a
 * conversation name and a bubble key of the form package#name. It caches that notification's reply
 * and content intents in NotificationCache under the key, saves icons into private directories,
 * stores the message in ChatDatabase and broadcasts it as "Msg". messageReceiver then hands the
 * message to forwardMessage, which shows it through chatHeadService only when it is bound and the
 * key passes its checks; deleteReceiver cancels the system notification cached for a key.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadService;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ChatHeadNotificationService extends NotificationListenerService {
    /**
     * Binding callbacks: connecting stores the service instance in the static field and sets
     * bound. Disconnecting resets only bound, so chatHeadService keeps its last reference.
     */
    private final ServiceConnection chatHeadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because ChatHeadService is bound in the same process and returns
            // its LocalBinder.
            chatHeadService = ((ChatHeadService.LocalBinder) service).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    /**
     * Static, so every instance of this listener and any other class reads the same bound
     * ChatHeadService. It stays null until the first onServiceConnected, and every use here checks
     * for null first.
     */
    public static ChatHeadService chatHeadService;
    /**
     * Guards bindChatHeadService so that a second onCreate or onStartCommand does not bind again
     * while a connection is live.
     */
    public boolean bound;
    /**
     * Each kept message is inserted here by onNotificationPosted.
     */
    ChatDatabase messageStore = new ChatDatabase(this);
    /**
     * Replaced with a fresh stream for every processed notification before the icon is compressed
     * into it.
     */
    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
    Context context;
    /**
     * Loaded lazily in onNotificationPosted and reloaded on every removal and every "Msg"
     * broadcast.
     */
    SharedPreferences prefs;

    /**
     * Writes the launcher icon of packageName to the private "badges" directory as prefix.png. A
     * BitmapDrawable gives its bitmap directly; any other drawable is drawn onto an ARGB_8888
     * bitmap of its intrinsic size. An unknown package leaves bitmap null, so nothing is written.
     */
    private void saveAppIcon(String prefix, String packageName) {
        Bitmap bitmap;
        Drawable icon;
        try {
            icon = this.getPackageManager().getApplicationIcon(packageName);
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                bitmap = bitmapDrawable.getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
        } catch (PackageManager.NameNotFoundException e) {
            bitmap = null;
        }
        if (bitmap != null) {
            File dir = new ContextWrapper(this.getApplicationContext()).getDir("badges", Context.MODE_PRIVATE);
            File myImage = new File(dir, prefix + ".png");
            // The file is written only once, so the first saved icon for a prefix is kept even if
            // the app icon changes later.
            if (!myImage.exists()) {
                dir.mkdirs();
                try {
                    FileOutputStream fos = new FileOutputStream(myImage);
                    try {
                        // PNG is lossless, so the quality argument 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tries sources in a fixed order and returns on the first hit: pageActions entries with
     * non-null getRemoteInputs(), then replyCarExtender.getUnreadConversation(), then the getActionCount/getAction entries. It returns false only when nothing
     * matched and chatHeadService is null. The caller ignores the result.
     */
    private boolean cacheNotification(StatusBarNotification sbn, String bubbleKey) {
        // Recorded before any branch can return, so deleteReceiver can cancel this notification by
        // bubble key even when no reply source is found.
        NotificationCache.notificationKeys.put(bubbleKey, sbn.getKey());
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(sbn.getNotification());
        List<NotificationCompat.Action> pageActions = wearableExtender.getActions();
        NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(sbn.getNotification());
        // The read intent is stored whenever an unread conversation exists, whichever branch
        // returns afterwards.
        if (carExtender.getUnreadConversation() != null) {
            NotificationCache.actionIntents.put(bubbleKey, carExtender.getUnreadConversation().getReadPendingIntent());
        }
        // Stored up front so that every path, including the final fallback, leaves a content
        // intent for the key.
        NotificationCache.contentIntents.put(bubbleKey, sbn.getNotification().contentIntent);

        // First source: wearable page actions. The first action that carries remote inputs
        // supplies both the reply inputs and the intent that sends the reply.
        for (NotificationCompat.Action action : pageActions) {
            if (action != null && action.getRemoteInputs() != null) {
                NotificationCache.replyActions.put(bubbleKey, action.getRemoteInputs());
                NotificationCache.contentIntents.put(bubbleKey, sbn.getNotification().contentIntent);
                NotificationCache.replyIntents.put(bubbleKey, action.getActionIntent());
                NotificationCache.notificationExtras.put(bubbleKey, sbn.getNotification().extras);
                // The reply is switched on only for a chat head that already exists for this key
                // and does not have reply enabled yet.
                if (chatHeadService != null && chatHeadService.chatHeads.get(bubbleKey) != null && !chatHeadService.isReplyEnabled(bubbleKey)) {
                    chatHeadService.setReplyEnabled(bubbleKey, true);
                }
                return true;
            }
        }

        NotificationCompat.CarExtender replyCarExtender = new NotificationCompat.CarExtender(sbn.getNotification());

        if (replyCarExtender.getUnreadConversation() != null) {
            NotificationCache.replyIntents.put(bubbleKey, replyCarExtender.getUnreadConversation().getReplyPendingIntent());
            NotificationCache.replyActions.put(bubbleKey, new RemoteInput[]{replyCarExtender.getUnreadConversation().getRemoteInput()});
            NotificationCache.notificationExtras.put(bubbleKey, sbn.getNotification().extras);
            NotificationCache.contentIntents.put(bubbleKey, sbn.getNotification().contentIntent);
            if (chatHeadService != null && chatHeadService.chatHeads.get(bubbleKey) != null && !chatHeadService.isReplyEnabled(bubbleKey)) {
                chatHeadService.setReplyEnabled(bubbleKey, true);
            }
            return true;
        }

        // Third source: the notification's ordinary actions. Unlike the other branches, this one
        // caches the reply data without calling setReplyEnabled.
        for (int j = 0; j < NotificationCompat.getActionCount(sbn.getNotification()); j++) {
            NotificationCompat.Action notAction = NotificationCompat.getAction(sbn.getNotification(), j);
            if (notAction != null && notAction.getRemoteInputs() != null) {
                NotificationCache.replyActions.put(bubbleKey, notAction.getRemoteInputs());
                NotificationCache.contentIntents.put(bubbleKey, sbn.getNotification().contentIntent);
                NotificationCache.replyIntents.put(bubbleKey, notAction.getActionIntent());
                NotificationCache.notificationExtras.put(bubbleKey, sbn.getNotification().extras);

                return true;
            }
        }

        for (NotificationCompat.Action action : pageActions) {
            if (action != null && action.getRemoteInputs() != null) {
                NotificationCache.replyActions.put(bubbleKey, action.getRemoteInputs());
                NotificationCache.contentIntents.put(bubbleKey, sbn.getNotification().contentIntent);
                NotificationCache.replyIntents.put(bubbleKey, action.getActionIntent());
                NotificationCache.notificationExtras.put(bubbleKey, sbn.getNotification().extras);

                if (chatHeadService != null && chatHeadService.chatHeads.get(bubbleKey) != null && !chatHeadService.isReplyEnabled(bubbleKey)) {
                    chatHeadService.setReplyEnabled(bubbleKey, true);
                }
                return true;
            }
        }

        // Fallback when no source matched: with the service bound, an existing chat head still
        // gets reply enabled if an earlier notification cached a reply intent for the same key.
        if (chatHeadService != null) {
            if (chatHeadService.chatHeads.get(bubbleKey) != null && !chatHeadService.isReplyEnabled(bubbleKey)) {
                if (NotificationCache.replyIntents.get(bubbleKey) != null) {
                    chatHeadService.setReplyEnabled(bubbleKey, true);
                }
            }
            return true;
        } else {
            // With no service bound, only the extras are kept for the key.
            NotificationCache.notificationExtras.put(bubbleKey, sbn.getNotification().extras);
            return false;
        }

    }

    /**
     * Takes the unread conversation's latest timestamp, or else notification.when. It then marks
     * "extender" true, writes "time" into the intent and returns the same value. Its only caller
     * invokes it when an unread conversation exists, so there the timestamp comes from the
     * conversation.
     */
    private long putNotificationTime(NotificationCompat.CarExtender carExtender, Intent intent, Notification notification) {
        long current = System.currentTimeMillis();
        long notificationTime = current;
        intent.putExtra("extender", false);

        if (carExtender.getUnreadConversation() != null) {
            notificationTime = carExtender.getUnreadConversation().getLatestTimestamp();
        } else {
            notificationTime = notification.when;
        }

        intent.putExtra("extender", true);
        intent.putExtra("time", notificationTime);
        return notificationTime;
    }

    @SuppressWarnings("deprecation")
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves bmp to the private "chatbubbles" directory as prefix.png. The condition reduces to
     * "file missing or bmp non-null", so unlike saveAppIcon it overwrites the file each time. The
     * bubble image therefore follows the latest notification; the caller only passes non-null
     * bitmaps.
     */
    private void saveBubbleIcon(String prefix, Bitmap bmp) {
        File dir = new ContextWrapper(this.getApplicationContext()).getDir("chatbubbles", Context.MODE_PRIVATE);
        File myImage = new File(dir.getAbsolutePath(), prefix + ".png");
        if (!myImage.exists() || (myImage.exists() && bmp != null)) {
            dir.mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(myImage);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * nameTag has the form package#name, and the caller has already checked that chatHeadService
     * is non-null.
     */
    public void forwardMessage(final String nameTag, Spannable message, Long time, byte[] background, boolean animate) {

        // Group calls are always shown; other messages only when a reply intent is cached
        if (message.toString().contains("Incoming group video call") || message.toString().contains("Incoming group voice call")) {
            chatHeadService.showMessage(nameTag, message, time, background, animate);

        } else if (NotificationCache.replyIntents != null && NotificationCache.replyIntents.containsKey(nameTag)) {
            // The part after the first '#' is compared with the app-name literal, so a key such as
            // "com.whatsapp#WhatsApp" is never shown even with a reply intent cached.
            if (!nameTag.substring(nameTag.indexOf("#") + 1).equals("WhatsApp"))
                chatHeadService.showMessage(nameTag, message, time, background, animate);
        }
    }

    /**
     * Starts ChatHeadService before binding so that it keeps running as a started service when
     * unbound. It binds through the application context, matching the unbindService call in
     * onDestroy. The context argument only builds the intent.
     */
    public void bindChatHeadService(Context context) {
        if (!bound) {
            Intent chatHeadIntent = new Intent(context, ChatHeadService.class);
            startService(chatHeadIntent);
            getApplicationContext().bindService(chatHeadIntent, chatHeadConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the superclass binder is what lets the system connect this notification
        // listener.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the receivers and the outgoing broadcasts use this service as their context.
        context = this;
        {
            // Registered before the bind is requested; until onServiceConnected runs,
            // messageReceiver drops incoming messages because chatHeadService is still null.
            LocalBroadcastManager.getInstance(this).
                    registerReceiver(messageReceiver, new IntentFilter("Msg"));
        }
        {
            LocalBroadcastManager.getInstance(context).
                    registerReceiver(deleteReceiver, new IntentFilter("delete"));
        }
        bindChatHeadService(this);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
        // Releases the binding made through the application context after both receivers are
        // removed.
        getApplicationContext().unbindService(chatHeadConnection);
        super.onDestroy();
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only restarts ChatHeadService; binding is left to onStartCommand and onCreate.
        if (!isServiceRunning(ChatHeadService.class)) {
            Intent chatHeadIntent = new Intent(this, ChatHeadService.class);
            startService(chatHeadIntent);
        }
        String packageName = sbn.getPackageName();
        // Nothing happens unless at least one of the two package preferences is on. Packages other
        // than the two listed are then dropped, and each listed package also needs its own
        // preference. For example, a post from "com.whatsapp.w4b" while only "com.whatsapp" is
        // enabled returns at the w4b check.
        if (ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false) ||
                ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
            if (!packageName.equals("com.whatsapp.w4b") && !packageName.equals("com.whatsapp")) {
                return;
            }

            if (packageName.equals("com.whatsapp")) {
                if (!ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false))
                    return;
            }
            if (packageName.equals("com.whatsapp.w4b")) {
                if (!ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false))
                    return;
            }


            // The package name doubles as the icon file name.
            saveAppIcon(packageName, packageName);
            // "empty" marks a null tickerText. Only such notifications, and only when the title
            // differs from appName, go further.
            String rawTickerValue = "empty";
            if (sbn.getNotification().tickerText != null) {
                rawTickerValue = sbn.getNotification().tickerText.toString();
            }
            Bundle extras = sbn.getNotification().extras;
            NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(sbn.getNotification());
            // Reads the standard title extra; a missing title leaves rawTitle null and skips all
            // further work.
            String rawTitle = Objects.toString(extras.getCharSequence("android.title"), null);
            // Notifications whose title is just the app's display name are dropped by the check
            // below; the name defaults to the business variant.
            String appName = "WhatsApp Business";
            if (packageName.equals("com.whatsapp") && ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
                appName = "WhatsApp";
            }
            if (rawTitle != null) {
                if (rawTickerValue.equals("empty") && !rawTitle.equals(appName)) {
                    // The action "Msg" matches the filter messageReceiver was registered with in
                    // onCreate.
                    Intent messengerIntent = new Intent("Msg");
                    messengerIntent.putExtra("package", packageName);

                    Long time = null;
                    // time stays null unless the notification carries an unread conversation.
                    if (carExtender.getUnreadConversation() != null) {
                        time = putNotificationTime(carExtender, messengerIntent, sbn.getNotification());
                    }
                    String name = null;
                    String groupName = "";
                    // sender part after the last ':' of the unmodified title
                    String senderName = rawTitle.substring(rawTitle.lastIndexOf(":") + 2);
                    // Example: "Family: +1 (555) 123-4567" becomes "Family: +1 555 1234567", so
                    // the number no longer falls into the "(" branch. Only titleParts[0] and titleParts[1]
                    // survive. senderName keeps "+1 (555) 123-4567" because it was read first.
                    if (rawTitle.contains("+1 (")) {
                        String[] titleParts = rawTitle.split(":");
                        if (titleParts.length > 1) {
                            titleParts[1] = titleParts[1].replace("(", "");
                            titleParts[1] = titleParts[1].replace(")", "");
                            titleParts[1] = titleParts[1].replace("-", "");
                            rawTitle = titleParts[0] + ":" + titleParts[1];
                        }
                    }
                    // The "(" branch is the group form with a message count. For "Team (2
                    // messages)" the last '(' is at index 5, and substring(0, 4) yields "Team" as
                    // both nameTag and name. A '-' in the title sends it to the later branches
                    // instead.
                    if (rawTitle.contains("(") && !rawTitle.contains("-")) {
                        messengerIntent.putExtra("isGroup", true);
                        messengerIntent.putExtra("nameTag", (rawTitle.substring(0, rawTitle.lastIndexOf("(") - 1)));
                        messengerIntent.putExtra("senderName", senderName);
                        messengerIntent.putExtra("bubbleKey", packageName + "#" + (rawTitle.substring(0, rawTitle.lastIndexOf("(") - 1)));
                        name = rawTitle.substring(0, rawTitle.lastIndexOf("(") - 1);
                    } else if (rawTitle.contains(":")) {
                        messengerIntent.putExtra("isGroup", true);
                        messengerIntent.putExtra("nameTag", (rawTitle.substring(0, rawTitle.lastIndexOf(":"))));
                        messengerIntent.putExtra("senderName", senderName);
                        messengerIntent.putExtra("bubbleKey", packageName + "#" + (rawTitle.substring(0, rawTitle.lastIndexOf(":"))));
                        name = rawTitle.substring(0, rawTitle.lastIndexOf(":"));
                    } else if (rawTitle.contains("@")) {
                        senderName = rawTitle.substring(0, rawTitle.lastIndexOf("@") - 1);
                        groupName = rawTitle.substring(rawTitle.lastIndexOf("@") + 2);
                        messengerIntent.putExtra("isGroup", true);
                        messengerIntent.putExtra("nameTag", groupName);
                        messengerIntent.putExtra("senderName", (rawTitle.substring(0, rawTitle.lastIndexOf("@") - 1)));
                        messengerIntent.putExtra("bubbleKey", packageName + "#" + groupName);
                        name = groupName;
                    } else {
                        groupName = null;
                        senderName = "";

                        messengerIntent.putExtra("isGroup", false);
                        messengerIntent.putExtra("groupName", groupName);
                        messengerIntent.putExtra("nameTag", rawTitle);
                        messengerIntent.putExtra("bubbleKey", packageName + "#" + rawTitle);
                        name = rawTitle;
                    }

                    // time is null when carExtender.getUnreadConversation() is null; messageReceiver's getLongExtra then
                    // falls back to the current time.
                    messengerIntent.putExtra("time", time);
                    // Icon sources in order: carExtender.getLargeIcon(), largeIcon, then getLargeIcon() on API
                    // 23+. Any exception, such as a failed BitmapDrawable cast, leaves icon as
                    // found so far.
                    Bitmap icon = carExtender.getLargeIcon();
                    try {
                        if (icon == null) {
                            icon = sbn.getNotification().largeIcon;
                        }
                        if (icon == null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                                // Icon.loadDrawable turns the platform Icon into a drawable. Only
                                // a BitmapDrawable survives the cast; any other kind throws and is
                                // caught below.
                                Drawable drawable = sbn.getNotification().getLargeIcon().loadDrawable(this);

                                icon = ((BitmapDrawable) drawable).getBitmap();

                            } else {
                                icon = sbn.getNotification().largeIcon;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set for every message, so messageReceiver always passes animate as true.
                    messengerIntent.putExtra("extender", true);
                    // Same value as the bubbleKey extra. It keys the NotificationCache entries and
                    // the bubble icon file.
                    String nameTag = packageName + "#" + name;
                    cacheNotification(sbn, nameTag);
                    // A fresh stream per notification, so insertMessage gets only this icon's PNG
                    // bytes.
                    imageStream = new ByteArrayOutputStream();
                    if (icon != null) {
                        saveBubbleIcon(nameTag, icon);
                        icon.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                    }
                    // Formatted with two-digit day, month and year and a 12-hour clock with AM/PM
                    // marker. This string is what ChatDatabase stores as the post time.
                    Date date = new Date(sbn.getNotification().when);
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy hh:mm a");
                    String formatted = sdf.format(date);
                    // String.valueOf turns a missing text extra into the literal string "null".
                    String msgText = String.valueOf(extras.getCharSequence("android.text"));
                    String postTime = formatted + "";

                    // Lower-casing makes both comparisons case-insensitive, so deletion
                    // placeholders and fetch status notices are neither stored nor broadcast.
                    if (!msgText.toLowerCase().equals("this message was deleted") && !msgText.toLowerCase().equals("checking for new messages")) {

                        // Group messages are stored with the same "sender:\n" prefix that
                        // messageReceiver builds for display.
                        if (senderName.length() > 0)
                            messageStore.insertMessage("WhatsApp", imageStream, name, senderName + ":\n" + msgText, msgText, postTime, false);
                        else {
                            messageStore.insertMessage("WhatsApp", imageStream, name, msgText, msgText, postTime, false);
                        }

                        messengerIntent.putExtra("text", msgText);

                        // An attached picture is PNG-encoded into the "background" extra and
                        // reaches showMessage as a byte array.
                        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
                            Bitmap picture = (Bitmap) extras.get(Notification.EXTRA_PICTURE);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            messengerIntent.putExtra("background", stream.toByteArray());
                        }

                        // A separate "Msg1" broadcast goes out before the message itself; no
                        // receiver for it is registered in this class.
                        LocalBroadcastManager.getInstance(context).
                                sendBroadcast(new Intent("Msg1").putExtra("package", "WhatsApp"));
                        LocalBroadcastManager.getInstance(context).
                                sendBroadcast(messengerIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // When "clearunread" is on, removal of any notification clears unread state for its whole
        // package, not for one conversation.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("clearunread", false) && chatHeadService != null) {
            chatHeadService.clearUnread(sbn.getPackageName());
        }

    }

    /**
     * deleteKey is a bubble key. It is mapped back to the system notification key cached by
     * cacheNotification, and the mapping is dropped after cancelling. Failures are logged and
     * ignored.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deleteKey = intent.getStringExtra("deleteKey");
            try {
                cancelNotification(NotificationCache.notificationKeys.get(deleteKey));
                NotificationCache.notificationKeys.remove(deleteKey);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Group messages get the "sender:\n" prefix; one-to-one messages show the text alone.
            boolean isGroup = intent.getBooleanExtra("isGroup", false);
            CharSequence messageText;
            if (isGroup)
                messageText = intent.getStringExtra("senderName") + ":\n" + intent.getCharSequenceExtra("text");
            else
                messageText = intent.getCharSequenceExtra("text");

            String tag = intent.getStringExtra("nameTag");
            String packageName = intent.getStringExtra("package");
            byte[] backgroundArray = intent.getByteArrayExtra("background");

            boolean animate = intent.getBooleanExtra("extender", false);
            // The current time is used when the "time" extra is missing or not stored as a long.
            Long time = intent.getLongExtra("time", System.currentTimeMillis());
            Spannable text = new SpannableString(messageText);

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The tag has no package prefix, so it is forwarded once for each enabled package.
            // forwardMessage then keeps only the prefixed keys that have a cached reply intent.
            // For example, with both enabled, a "Team" message is tried as "com.whatsapp#Team" and
            // as "com.whatsapp.w4b#Team".
            if (chatHeadService != null) {
                if (ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false)) {
                    forwardMessage("com.whatsapp#" + tag, text, time, backgroundArray, animate);
                }
                if (ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
                    forwardMessage("com.whatsapp.w4b#" + tag, text, time, backgroundArray, animate);
                }
                return;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebinds on every start command, unless a binding is already live. START_STICKY asks the
        // system to recreate the service after it is killed.
        bindChatHeadService(getApplicationContext());
        return START_STICKY;
    }
}
