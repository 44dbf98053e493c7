/*
 * Tests for the chat-head service run on Robolectric. Each test builds a ChatHeadService, feeds it
 * messages through showMessage, and inspects the overlay windows that the shadowed WindowManager
 * holds. Heads are picked out of that window list by their TreeNode tag and matched on its key.
 * The chat window is found because it contains the message list id. Touches go as MotionEvents
 * straight to a head's view, and the main looper is idled after each one so posted work runs
 * before the next assertion. Static service and cache state is reset before every test, since it
 * outlives any one service instance.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.adapters.ChatMessageAdapter;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.EmojiconData;
import com.raldatix.chatheatwhtsappnobluetick.message.MessageRow;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    /**
     * Keys join a package name and a chat title with '#'. The tests use them as they stand, and
     * clearUnread is later called with just the package part.
     */
    private static final String A = "com.whatsapp#Anna";
    private static final String B = "com.whatsapp#Bob";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // activeChatHeads and openedFromChatHead are static. Without this reset, heads and flags
        // from one test would carry into the next and throw off the counts asserted below.
        ChatHeadService.activeChatHeads.clear();
        ChatHeadService.openedFromChatHead = false;
        NotificationCache.replyIntents.clear();
        // TranslateTask asks a closed local port, so translating fails without leaving the machine.
        settings().edit().putString("translateurl", "http://127.0.0.1:9").apply();
    }

    /**
     * These are the same preferences the service reads its options from. Tests write them before
     * start() so the new service sees the values.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * create() runs only onCreate. Tests that need onStartCommand call it themselves, as the
     * stop-action test does.
     */
    private ChatHeadService start() {
        return Robolectric.buildService(ChatHeadService.class).create().get();
    }

    private void message(ChatHeadService service, String key, String text) {
        // The current time makes each message the newest one, and the last two arguments are
        // passed as they stand.
        service.showMessage(key, new SpannableString(text), System.currentTimeMillis(), null, true);
        // Idling runs whatever showMessage posted to the main looper, so the windows exist by the
        // time the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // The test later treats the last entry of this list as the newest window, so its order
        // matters.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<View> heads() {
        List<View> heads = new ArrayList<>();
        for (View view : windows()) {
            // Head views are told apart from the popup, the chat window and other overlays by
            // their TreeNode tag.
            if (view.getTag() instanceof TreeNode) {
                heads.add(view);
            }
        }
        return heads;
    }

    private View head(String key) {
        for (View view : heads()) {
            if (((TreeNode<?>) view.getTag()).getKey().equals(key)) {
                return view;
            }
        }
        // A null result means no head has the key; the removal and collapse tests assert on that.
        // Callers such as badge would throw on it.
        return null;
    }

    private View chatWindow() {
        for (View view : windows()) {
            // The expanded chat window is recognised by holding the message list; a null result
            // means the heads are collapsed.
            if (view.findViewById(R.id.chat_head_window_list) != null) {
                return view;
            }
        }
        return null;
    }

    private WindowManager.LayoutParams params(View view) {
        // The cast relies on every overlay window being added with WindowManager.LayoutParams.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private String badge(String key) {
        TextView badge = head(key).findViewById(R.id.chat_head_bubble_badge);
        // A hidden badge reads as "", so "no unread" is checked as an empty string.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, so every event in a gesture looks
        // simultaneous.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        // Down and up at the same point with no move in between is what makes this read as a tap
        // rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    private void drag(View view, float x, float y) {
        // The drag starts at the window's own x and y. Callers read back the resulting position
        // rather than assuming it equals the drop point.
        touch(view, MotionEvent.ACTION_DOWN, params(view).x, params(view).y);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void twoChatsGiveTwoThemedHeadsWithUnreadCountsAndAPopup() {
        // Sizes are in dp and alpha in percent. For example, bubblesize 60 becomes Math.round(60 *
        // density) pixels of window width (60 at density 1), bubblealpha 50 becomes an image alpha
        // of 0.5, and bubbleborder 3 becomes Math.round(3 * density) pixels.
        settings().edit().putInt("bubblesize", 60).putInt("bubblealpha", 50).putInt("bubbleborder", 3)
                .putInt("bubblebordercolor", Color.RED).putInt("popuppreviewtime", 1).apply();
        ChatHeadService service = start();
        message(service, A, "hello");
        message(service, A, "are you there?");
        message(service, B, "hi");

        assertEquals(2, heads().size());
        assertEquals(2, ChatHeadService.activeChatHeads.size());
        // Two messages for A and one for B give badges of 2 and 1. One head is shown per key, not
        // per message.
        assertEquals("2", badge(A));
        assertEquals("1", badge(B));
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(60 * density), params(head(A)).width);
        ChatHeadCircleImage image = head(A).findViewById(R.id.chat_head_bubble_image);
        assertEquals(0.5f, image.getAlpha(), 0.01f);
        assertEquals(Math.round(3 * density), image.getBorderWidth());
        assertEquals(Color.RED, image.getBorderColor());
        // The latest message's popup shows for popuppreviewtime + 1 seconds.
        View popup = windows().get(windows().size() - 1);
        assertEquals("hi", ((TextView) popup).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(windows().contains(popup));

        // Only the package part is passed, yet A's badge is then hidden.
        service.clearUnread("com.whatsapp");
        assertEquals("", badge(A));
    }

    @Test
    public void droppingAHeadOnTheCloseTargetRemovesItAndSendsDelete() {
        List<String> deleted = new ArrayList<>();
        // Collecting the deleteKey of each local "delete" broadcast lets the test check that
        // exactly one was sent, for B.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("deleteKey"));
            }
        }, new IntentFilter("delete"));
        ChatHeadService service = start();
        message(service, A, "hello");
        message(service, B, "hi");
        View bob = head(B);
        touch(bob, MotionEvent.ACTION_DOWN, 0, 0);
        // A first move away from the start begins the drag. Windows are counted after it, so the
        // count includes anything shown during the drag.
        touch(bob, MotionEvent.ACTION_MOVE, 100, 100);
        int shown = windows().size();

        // The close target sits 72 dp above the bottom centre.
        float density = app.getResources().getDisplayMetrics().density;
        // For example, on a 1080 x 1920 px screen at density 3, the drop point is (540, 1920 -
        // 216) = (540, 1704).
        float x = app.getResources().getDisplayMetrics().widthPixels / 2f;
        float y = app.getResources().getDisplayMetrics().heightPixels - 72 * density;
        touch(bob, MotionEvent.ACTION_MOVE, x, y);
        touch(bob, MotionEvent.ACTION_UP, x, y);

        // The drop takes away two windows, B's head among them.
        assertEquals(shown - 2, windows().size());
        assertNull(head(B));
        assertNotNull(head(A));
        assertEquals(List.of(B), deleted);
        // Only A's key remains in the service's list of active heads.
        assertEquals(List.of(A), ChatHeadService.activeChatHeads);
    }

    @Test
    public void tapExpandsAndTapOnTheSelectedHeadCollapses() {
        ChatHeadService service = start();
        message(service, A, "hello");
        message(service, B, "hi");
        // Collapsed heads sit stacked on the same x.
        assertEquals(params(head(A)).x, params(head(B)).x);

        tap(head(A));
        assertNotNull(chatWindow());
        // Expanding spreads the heads out, so their x values differ. Opening A's chat also clears
        // A's badge.
        assertTrue(params(head(A)).x != params(head(B)).x);
        assertEquals("", badge(A));

        tap(head(A));
        assertNull(chatWindow());
        // Tapping the head that is already open closes the chat window and restacks the heads on
        // one x.
        assertEquals(params(head(A)).x, params(head(B)).x);
    }

    @Test
    public void withRememberLastPositionTheStackComesBackWhereItWasLeft() {
        settings().edit().putBoolean("rememberlastposition", true).apply();
        ChatHeadService service = start();
        message(service, A, "hello");
        drag(head(A), 250, 200);
        int x = params(head(A)).x;
        // y comes back as the drop point. x is only recorded, to compare with the next run.
        assertEquals(200, params(head(A)).y);
        // Destroying the service removes every head window. The second instance starts with no
        // heads and must place B where A was left.
        service.onDestroy();
        assertTrue(heads().isEmpty());

        service = start();
        message(service, B, "hi");
        assertEquals(x, params(head(B)).x);
        assertEquals(200, params(head(B)).y);
    }

    @Test
    public void whileWhatsAppIsInFrontHeadsWaitUntilTheQueueIsDrained() {
        settings().edit().putBoolean("closebubbleopen", true).apply();
        // This usage event puts WhatsApp in the foreground now. With closebubbleopen set, the
        // message is queued instead of shown.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.whatsapp",
                System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        ChatHeadService service = start();
        message(service, A, "hello");
        assertTrue(heads().isEmpty());
        assertEquals(List.of(A), service.messageQueue.getItems());

        // Draining shows each queued key as a head and leaves the queue empty.
        service.drainQueue();
        assertNotNull(head(A));
        assertTrue(service.messageQueue.getItems().isEmpty());
    }

    @Test
    public void aReplyGoesOutThroughTheCachedRemoteInput() {
        // The PendingIntent is mutable so the reply text can be filled into its intent as
        // RemoteInput results when it is sent.
        NotificationCache.replyIntents.put(A, PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE));
        NotificationCache.replyActions.put(A, new RemoteInput[]{new RemoteInput.Builder("answer").build()});
        NotificationCache.notificationExtras.put(A, new Bundle());
        ChatHeadService service = start();
        message(service, A, "hello");
        assertTrue(service.isReplyEnabled(A));
        tap(head(A));

        TextView reply = chatWindow().findViewById(R.id.chat_head_window_reply);
        reply.setText("see you");
        chatWindow().findViewById(R.id.chat_head_window_send).performClick();

        // The reply is the first broadcast in this test, so it is taken from index 0.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("reply", sent.getAction());
        assertEquals("see you", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
        // A sent reply is also stored under the chat title "Anna" and "WhatsApp".
        assertTrue(new ChatDatabase(app).getMessages("Anna", "WhatsApp").moveToFirst());
    }

    @Test
    public void aFailedTranslationShowsUnderTheMessage() throws InterruptedException {
        ChatHeadService service = start();
        message(service, A, "hola");
        // createView builds A's chat view directly, without tapping a head.
        RecyclerView list = service.createView(A, null, null).findViewById(R.id.chat_head_window_list);
        ChatMessageAdapter adapter = (ChatMessageAdapter) list.getAdapter();
        // Translation finishes off the main thread. The loop polls up to 100 times with 50 ms
        // sleeps (about 5 s), idling the looper each time so the posted result is applied, and
        // stops as soon as translatedText is non-empty.
        for (int i = 0; i < 100 && adapter.getMessage(0).translatedText.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Failed to translate..", adapter.getMessage(0).translatedText.toString());
    }

    /** An incoming and an outgoing row, each with its translation, as the chat window lays them out on this screen. */
    static RecyclerView phoneRows() {
        Context app = RuntimeEnvironment.getApplication();
        ChatMessageAdapter adapter = new ChatMessageAdapter(app, "Anna", "com.whatsapp");
        long now = System.currentTimeMillis();
        adapter.addMessage(new MessageRow(true, new SpannableString("Hola"), new SpannableString("Hello"), null, now, null));
        adapter.addMessage(new MessageRow(false, new SpannableString("Bye"), new SpannableString("Adios"), null, now, null));
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // Both dimensions are measured EXACTLY at the screen size, so rows get the width they
        // would have on this device.
        list.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return list;
    }

    @Test
    public void translationsHaveRoomUnderIncomingAndOutgoingMessagesOnAPhone() {
        RecyclerView list = phoneRows();
        for (int i = 0; i < 2; i++) {
            TextView translated = list.getChildAt(i).findViewById(R.id.translatetextMessage);
            // A positive layout width shows the translation view was given horizontal room, not
            // squeezed to nothing.
            assertTrue(translated.getLayout().getWidth() > 0);
        }
    }

    @Test
    public void theSettingsButtonOpensSettingsFromTheChatHead() {
        ChatHeadService service = start();
        message(service, A, "hello");
        tap(head(A));
        chatWindow().findViewById(R.id.chat_head_window_settings).performClick();

        assertTrue(ChatHeadService.openedFromChatHead);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatHeadSettingActivity.class.getName(), started.getComponent().getClassName());
        // A service context can start an activity only with FLAG_ACTIVITY_NEW_TASK, so the flag is
        // asserted along with the target class.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aTappedEmojiGoesIntoTheReplyBoxAndTheRecents() {
        ChatHeadService service = start();
        message(service, A, "hello");
        tap(head(A));
        chatWindow().findViewById(R.id.chat_head_window_emoji_button).performClick();
        ViewPager pager = chatWindow().findViewById(R.id.chat_head_window_emoji);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Page 0 of the emoji pager is the recents grid and page 1 holds all emojis. Each is built
        // into a throwaway FrameLayout.
        GridView recents = (GridView) pager.getAdapter().instantiateItem(new FrameLayout(app), 0);
        GridView all = (GridView) pager.getAdapter().instantiateItem(new FrameLayout(app), 1);

        // Clicking the first cell of the full grid must both type that emoji into the reply box
        // and put it first among the recents.
        all.getAdapter().getView(0, null, all).performClick();
        String emoji = EmojiconData.DATA[0].getEmoji();
        assertEquals(emoji, ((TextView) chatWindow().findViewById(R.id.chat_head_window_reply)).getText().toString());
        assertEquals(emoji, ((Emojicon) recents.getAdapter().getItem(0)).getEmoji());
    }

    @Test
    public void theStopActionClosesEveryHeadAndStops() {
        ChatHeadService service = start();
        message(service, A, "hello");
        // The stop action arrives through onStartCommand, which removes every head and then has
        // the service stop itself.
        service.onStartCommand(new Intent("ACTION.stopaction"), 0, 1);
        assertTrue(heads().isEmpty());
        assertTrue(ChatHeadService.activeChatHeads.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
