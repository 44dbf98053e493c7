/*
 * Tests the notification listener service by calling onNotificationPosted and
 * onNotificationRemoved directly with hand-built StatusBarNotification objects. The tests then
 * check three outcomes: the texts stored in ChatDatabase, the chat heads the bound ChatHeadService
 * adds to the window manager, and the reply data cached in NotificationCache's static maps. setUp
 * clears static state, enables one package in ChatHeadPrefs, creates the head service and
 * registers its binder so the listener binds to that same instance, then creates the listener.
 * Every post and touch is followed by draining the main looper so posted work finishes before the
 * assertions run.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.adapters.ChatMessageAdapter;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.message.MessageRow;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * These three fields are set in setUp before each test.
     */
    private Application app;
    private ChatHeadService heads;
    private ChatHeadNotificationService listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The listener's bound service, the cache and the broadcast manager (with earlier tests'
        // receivers) are static: start each test without them.
        ChatHeadNotificationService.chatHeadService = null;
        // Clears the singleton by reflection, so the next getInstance call builds a fresh manager
        // with no receivers registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        NotificationCache.notificationKeys.clear();
        NotificationCache.replyIntents.clear();
        NotificationCache.replyActions.clear();
        ChatHeadService.activeChatHeads.clear();
        // The chat window's translations never run, so no test leaves the machine.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Only enabled packages are handled, and the other tests rely on this. Its switch key is
        // its package name, but the second package needs a different key, as the first test shows.
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsapp", true);
        heads = Robolectric.buildService(ChatHeadService.class).create().get();
        // Any bindService call for ChatHeadService now receives heads' binder, so the listener
        // talks to the same instance the assertions inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatHeadService.class), heads.onBind(null));
        listener = Robolectric.buildService(ChatHeadNotificationService.class).create().get();
        // Drains the looper so the listener's bind completes before the first post.
        idle();
    }

    @Test
    public void singleChatMessageIsStoredAndReachesChatHeadService() {
        // The 8 by 8 large icon gives Alice's chat a stored picture.
        post("com.whatsapp", reply("Alice", "Hi there").setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of("Hi there"), stored("Alice"));
        assertEquals("Hi there", row("com.whatsapp#Alice").text.toString());

        // The second package is switched on under its own key, not its package name. Without this
        // its post would be ignored, just as in otherAppsAndSwitchedOffAppsAreIgnored.
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
        post("com.whatsapp.w4b", reply("Carol", "From work"));
        assertEquals(List.of("From work"), stored("Carol"));
        assertEquals("From work", row("com.whatsapp.w4b#Carol").text.toString());
        // Each head key is the package, a "#", then the title, listed in the order the chats
        // arrived.
        assertEquals(List.of("com.whatsapp#Alice", "com.whatsapp.w4b#Carol"), ChatHeadService.activeChatHeads);
        // Carol's notification has no picture: her row gets none, not Alice's.
        try (Cursor c = new ChatDatabase(app).getChats("WhatsApp")) {
            // In this cursor Carol's chat comes first and Alice's second. Column 3 is null only
            // for Carol.
            c.moveToFirst();
            assertTrue(c.isNull(3));
            c.moveToNext();
            assertFalse(c.isNull(3));
        }
        // A styled title is read as its text.
        SpannableString eve = new SpannableString("Eve");
        eve.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        post("com.whatsapp", reply(eve, "In bold"));
        assertEquals(List.of("In bold"), stored("Eve"));
    }

    @Test
    public void groupTitlesGiveTheGroupAndSender() {
        post("com.whatsapp", reply("Family: Bob", "One"));
        post("com.whatsapp", reply("Family (2 messages): Bob", "Two"));
        post("com.whatsapp", reply("Bob @ Family", "Three"));
        post("com.whatsapp", reply("Family: +1 (555) 123-4567", "Four"));
        // Four title forms put the sender in different places, but all of them store under the
        // group "Family", each text prefixed with "Sender:" and a newline. A sender made of digits
        // and parentheses is kept whole. stored() returns the texts newest first here.
        assertEquals(List.of("+1 (555) 123-4567:\nFour", "Bob:\nThree", "Bob:\nTwo", "Bob:\nOne"), stored("Family"));
        // All four messages share one head for the group.
        assertEquals(List.of("com.whatsapp#Family"), ChatHeadService.activeChatHeads);
        // The head's chat window lists the oldest message first.
        assertEquals("Bob:\nOne", row("com.whatsapp#Family").text.toString());
    }

    @Test
    public void otherAppsAndSwitchedOffAppsAreIgnored() {
        // An unknown package is ignored. The second package is ignored because its switch was
        // never turned on.
        post("com.example.chat", reply("Alice", "Other app"));
        post("com.whatsapp.w4b", reply("Alice", "Business off"));
        // A post whose title is the app label itself, like a summary, is not treated as a chat.
        post("com.whatsapp", reply("WhatsApp", "3 new messages"));
        ChatHeadPrefs.putBoolean(app, ChatHeadPrefs.prefsName, "com.whatsapp", false);
        post("com.whatsapp", reply("Alice", "All off"));
        assertTrue(stored("Alice").isEmpty());
        assertTrue(heads.chatHeads.isEmpty());
        // Nothing is stored, no head is created and no key is cached, so none of the four posts
        // got through.
        assertTrue(NotificationCache.notificationKeys.isEmpty());
    }

    @Test
    public void deletedMessageNoticeIsNotStored() {
        post("com.whatsapp", reply("Alice", "This message was deleted"));
        assertTrue(stored("Alice").isEmpty());
        assertTrue(heads.chatHeads.isEmpty());
    }

    @Test
    public void replyDataIsCachedFromEachSource() {
        // pending() returns equal PendingIntents for the same request code, so the assertions can
        // compare against fresh calls.
        PendingIntent replyIntent = pending(1);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("reply").build()).build();
        post("com.whatsapp", builder("Alice", "Plain").addAction(action));
        // Bob's reply action exists only in the wearable extender, and Dan's only in the car
        // extender's unread conversation.
        post("com.whatsapp", builder("Bob", "Wear").extend(new NotificationCompat.WearableExtender().addAction(action)));
        NotificationCompat.CarExtender.UnreadConversation conversation = new NotificationCompat.CarExtender.UnreadConversation.Builder("Dan")
                .addMessage("Car").setReplyAction(replyIntent, new RemoteInput.Builder("car").build())
                .setReadPendingIntent(pending(2)).setLatestTimestamp(5000).build();
        post("com.whatsapp", builder("Dan", "Car").extend(new NotificationCompat.CarExtender().setUnreadConversation(conversation)));

        for (String name : new String[]{"Alice", "Bob", "Dan"}) {
            String key = "com.whatsapp#" + name;
            assertEquals(replyIntent, NotificationCache.replyIntents.get(key));
            // For the car path, the cached remote input is the conversation's own one, with result
            // key "car".
            assertEquals(name.equals("Dan") ? "car" : "reply", NotificationCache.replyActions.get(key)[0].getResultKey());
            assertEquals(name, NotificationCache.notificationExtras.get(key).getString(Notification.EXTRA_TITLE));
            assertEquals(pending(0), NotificationCache.contentIntents.get(key));
        }
        // Only the car conversation carries a read intent, cached here under its key.
        assertEquals(pending(2), NotificationCache.actionIntents.get("com.whatsapp#Dan"));
        // The conversation's latest timestamp, 5000, becomes the timestamp of the message row.
        assertEquals(5000L, (long) row("com.whatsapp#Dan").timestamp);
    }

    @Test
    public void removedNotificationClearsUnreadWhenSet() {
        StatusBarNotification sbn = post("com.whatsapp", reply("Alice", "Hi"));
        listener.onNotificationRemoved(sbn);
        // By default, removing the notification leaves the unread count of 1.
        assertEquals(1, head("com.whatsapp#Alice").getUnread());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clearunread", true).apply();
        listener.onNotificationRemoved(sbn);
        // With "clearunread" set in the default preferences, the same removal resets the count to
        // 0.
        assertEquals(0, head("com.whatsapp#Alice").getUnread());
    }

    @Test
    public void closingAHeadCancelsTheNotification() {
        StatusBarNotification sbn = post("com.whatsapp", reply("Alice", "Hi"));
        // Registers the notification as active so the cancel has something to remove.
        shadowOf(listener).addActiveNotification(sbn);
        // Dragged onto the close target, 72 dp above the bottom centre, the head sends "delete".
        View view = head("com.whatsapp#Alice").getView();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        // The first move starts the drag, and the next one lands on the close target. For example,
        // on a 1080 by 1920 pixel screen at density 3 the target is at (540, 1704).
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, metrics.widthPixels / 2f, metrics.heightPixels - 72 * metrics.density);
        touch(view, MotionEvent.ACTION_UP, metrics.widthPixels / 2f, metrics.heightPixels - 72 * metrics.density);
        assertTrue(ChatHeadService.activeChatHeads.isEmpty());
        // Dropping the head on the target removes its head and cancels its notification.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void aListenerCreatedAnewShowsEachMessageOnce() {
        post("com.whatsapp", reply("Alice", "Before"));
        // The start screen's onStop re-enables the listener: Android destroys it and creates a new one.
        listener.onDestroy();
        listener = Robolectric.buildService(ChatHeadNotificationService.class).create().get();
        idle();
        post("com.whatsapp", reply("Alice", "After"));
        // If the destroyed listener still received posts, the second message would be handled
        // twice and these counts would go above 2.
        assertEquals(2, head("com.whatsapp#Alice").getUnread());
        RecyclerView list = heads.createView("com.whatsapp#Alice", null, null).findViewById(R.id.chat_head_window_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Builds a notification on channel "msgs" with pending(0) as its content intent. This is the
     * content intent that replyDataIsCachedFromEachSource expects to find cached.
     */
    private NotificationCompat.Builder builder(CharSequence title, String text) {
        return new NotificationCompat.Builder(app, "msgs").setContentTitle(title).setContentText(text)
                .setContentIntent(pending(0));
    }

    /**
     * Adds a plain "Reply" action with remote input key "reply" that fires pending(1).
     */
    private NotificationCompat.Builder reply(CharSequence title, String text) {
        return builder(title, text).addAction(new NotificationCompat.Action.Builder(0, "Reply", pending(1))
                .addRemoteInput(new RemoteInput.Builder("reply").build()).build());
    }

    private PendingIntent pending(int code) {
        // A broadcast with the same request code and the same action gives an equal PendingIntent.
        // It is mutable so a remote input reply can fill in its intent.
        return PendingIntent.getBroadcast(app, code, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
    }

    private StatusBarNotification post(String pkg, NotificationCompat.Builder builder) {
        // The package doubles as the op package, and every post uses id 1 with no tag, uid 0 and
        // the current time. The listener is called directly rather than through the system.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, builder.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    private List<String> stored(String name) {
        List<String> texts = new ArrayList<>();
        // Column 0 holds the message text. The texts keep the order the cursor returns.
        try (Cursor c = new ChatDatabase(app).getMessages(name, "WhatsApp")) {
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
        }
        return texts;
    }

    private MessageRow row(String key) {
        // Builds the chat window for the key with no extra arguments and returns the first message
        // its adapter holds.
        RecyclerView list = heads.createView(key, null, null).findViewById(R.id.chat_head_window_list);
        return ((ChatMessageAdapter) list.getAdapter()).getMessage(0);
    }

    private TreeNode<?> head(String key) {
        // Heads are found among the views Robolectric's window manager holds, by a TreeNode tag
        // whose key matches. The method returns null when no head has that key.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getTag() instanceof TreeNode && ((TreeNode<?>) view.getTag()).getKey().equals(key)) {
                return (TreeNode<?>) view.getTag();
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times are 0 and the meta state is 0. Draining after each event runs what the
        // touch handler posted before the next event arrives.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
