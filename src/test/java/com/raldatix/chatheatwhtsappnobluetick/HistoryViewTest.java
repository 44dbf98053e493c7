/*
 * Tests the screen that shows one person's stored chat. Each test writes rows into ChatDatabase
 * the same way the notification listener does, then opens the screen with a person name and
 * package label in its intent. settle() runs the main looper while the screen's background load
 * and search filter post their results, and rows() forces a layout so the shown rows can be read
 * back. The tests cover row order and time display, search, reloading on the "Msg1" local
 * broadcast and its stop after destroy, deletion behind a confirmation dialog, and sharing an
 * exported text file.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryViewTest {
    private static final String OLD = "30-02-20 09:30 AM"; // never today

    /**
     * Each call builds a new helper on the same application, so rows written through one are read
     * through another later in the test.
     */
    private static ChatDatabase db() {
        return new ChatDatabase(RuntimeEnvironment.getApplication());
    }

    // As the notification listener stores a message.
    private static void store(String name, String msg, String time) {
        // The message text goes into both text arguments and an empty byte stream is passed, so
        // the stored chat has no picture. The "WhatsApp" label must match the PackageName extra
        // that open() sends and the label that getMessages is given, or the rows would not be
        // found.
        db().insertMessage("WhatsApp", new ByteArrayOutputStream(), name, msg, msg, time, false);
    }

    /**
     * setup() runs create, start and resume. settle() must follow, because the load finishes on
     * another thread and rows read right after setup() would be empty.
     */
    private static ChatHeadHistoryViewActivity open(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatHeadHistoryViewActivity.class)
                .putExtra("PersonName", name).putExtra("PackageName", "WhatsApp");
        ChatHeadHistoryViewActivity activity = Robolectric.buildActivity(ChatHeadHistoryViewActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    // The load task and the search filter post from other threads.
    private static void settle() throws Exception {
        // Runs 25 rounds of a 20 ms sleep followed by draining the paused main looper, about half
        // a second in total. Work that a worker thread posts after the last round would not show
        // up in the assertions that follow.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Each shown row as "text|time".
    private static List<String> rows(ChatHeadHistoryViewActivity activity) {
        RecyclerView list = activity.findViewById(R.id.chat_list);
        // RecyclerView creates its child views only during layout, so without measure and layout
        // getChildCount() stays 0. A 480 by 2000 pixel area is tall enough to lay out every row
        // these tests store.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtMsgInChat)).getText() + "|" + ((TextView) row.findViewById(R.id.chat_time)).getText());
        }
        return rows;
    }

    @Test
    public void showsMessagesSearchesAndReloadsOnMsg1() throws Exception {
        // Uses the same pattern the stored times use. substring(9) skips the eight-character date
        // and the space after it, which leaves the "hh:mm a" clock part that the screen shows for
        // today's messages.
        String now = new SimpleDateFormat("dd-MM-yy hh:mm a").format(new Date());
        store("Anna", "Hello there", OLD);
        // Bob's row proves that the screen lists only the person named in its intent.
        store("Bob", "Not for Anna", OLD);
        store("Anna", "See you soon", now);
        ChatHeadHistoryViewActivity activity = open("Anna");
        // Oldest first; today's time shows only the clock.
        assertEquals(Arrays.asList("Hello there|" + OLD, "See you soon|" + now.substring(9)), rows(activity));

        EditText search = activity.findViewById(R.id.searchtext);
        // The upper-case query still matches "See you soon", so the expected search ignores case.
        search.setText("SOON");
        settle();
        assertEquals(Arrays.asList("See you soon|" + now.substring(9)), rows(activity));
        search.setText("nothing like it");
        settle();
        // When nothing matches, the list is hidden instead of being shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.chat_list).getVisibility());

        store("Anna", "Later message", now);
        // After the new row is stored, the broadcast alone must make the open screen reload from
        // the database, which gives three rows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("Msg1"));
        settle();
        assertEquals(3, rows(activity).size());

        // A screen that was left reloads no more.
        ActivityController<ChatHeadHistoryViewActivity> left = Robolectric.buildActivity(ChatHeadHistoryViewActivity.class, activity.getIntent()).setup();
        settle();
        // Keeps the adapter from before the screen is destroyed. The assertSame further down can
        // only detect a reload that installs a new adapter.
        RecyclerView.Adapter<?> shown = ((RecyclerView) left.get().findViewById(R.id.chat_list)).getAdapter();
        left.pause().stop().destroy();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("Msg1"));
        settle();
        assertSame(shown, ((RecyclerView) left.get().findViewById(R.id.chat_list)).getAdapter());
    }

    /**
     * Clicks a button on the latest AlertDialog, then drains the looper so the click's work
     * finishes before the test asserts.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletesTheChatOnlyAfterYes() throws Exception {
        store("Anna", "Hello there", OLD);
        store("Bob", "Hi", OLD);
        ChatHeadHistoryViewActivity activity = open("Anna");

        activity.findViewById(R.id.delete_chat_in_chat_Screen).performClick();
        // The negative button must leave Anna's single row in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db().getMessages("Anna", "WhatsApp").getCount());

        activity.findViewById(R.id.delete_chat_in_chat_Screen).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db().getMessages("Anna", "WhatsApp").getCount());
        assertEquals(1, db().getMessages("Bob", "WhatsApp").getCount());
        // After the deletion the screen shows a toast, starts the chat list and finishes itself.
        // Bob's row stays untouched.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(ChatHeadHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportsAndSharesAsTextFileThroughProvider() throws Exception {
        store("Anna", "Hello there", OLD);
        store("Anna", "Bye now", OLD);
        ChatHeadHistoryViewActivity activity = open("Anna");
        // The second export replaces the file written by the first.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.mail_conversation).performClick();
            // The button starts a chooser. The real share intent is inside it under EXTRA_INTENT,
            // and the file Uri is in that intent's EXTRA_STREAM.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            // The Uri must come from the app's own content provider, whose authority is the
            // package name followed by ".Provider".
            assertEquals(activity.getPackageName() + ".Provider", uri.getAuthority());
            // Not closed: closing fails on the host JVM.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets "." match line breaks. Each message is written as its text, a tab, an
            // optional "= ", then its time, and messages are separated by whitespace. Hello there
            // must come before Bye now.
            assertTrue(text, text.matches("(?s)Hello there\t(= )?" + OLD + "\\s+Bye now\t.*"));
        }
    }
}
