/*
 * Tests the chat list screen, deleting a chat from its history screen, the policy screen and
 * cropping a chat background picture. The list tests store chats in ChatDatabase the way the
 * listener does, then open the list by clicking the start screen entry, so the screen gets the
 * intent the app really sends. The list's search filters on another thread, so waitFor polls a
 * condition while draining the main looper. The crop tests pass their picture through the static
 * ChatHeadLayoutActivity.pendingBitmap and check the activity result and the saved file.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCropView;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a start-screen entry and builds the activity it starts from the started intent. */
    private static <T extends Activity> T openFromStart(int id, Class<T> type) {
        // Builds a fresh start screen, clicks the entry, checks which activity was started, then
        // builds that activity from the captured intent.
        ChatHeadStartActivity start = Robolectric.setupActivity(ChatHeadStartActivity.class);
        start.findViewById(id).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView shownList(Activity activity) {
        // Without measure and layout the RecyclerView has no child views. A 480 by 800 pixel area
        // fits every row these tests store.
        RecyclerView list = activity.findViewById(R.id.history_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowName(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString();
    }

    /** Waits for the adapter's filter thread, then delivers its result on the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 300 rounds of 10 ms, about three seconds, and stops as soon as the condition
        // holds. A timeout does not fail here, so the assertions that follow report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    // Today's time as ChatHeadNotificationService stores it; the list shows only its clock part.
    private static final String NOW = new SimpleDateFormat("dd-MM-yy hh:mm a").format(new Date());

    /** Stores two chats as ChatHeadNotificationService does and opens the list from the start screen. */
    private static ChatHeadHistoryActivity twoChatsListed() {
        ChatDatabase db = new ChatDatabase(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // Alice gets a PNG-encoded picture, while Bob gets a null stream and therefore has no
        // picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        db.insertMessage("WhatsApp", icon, "Alice", "hi", "hi", NOW, false);
        db.insertMessage("WhatsApp", null, "Bob", "yo", "yo", "02-01-24 11:00 AM", false);
        return openFromStart(R.id.chathistory_btn, ChatHeadHistoryActivity.class);
    }

    @Test
    public void chatListShowsStoredChatsAndSearchesByName() throws Exception {
        ChatHeadHistoryActivity history = twoChatsListed();
        RecyclerView list = shownList(history);
        assertEquals(2, list.getChildCount());
        // The expected order puts Bob in row 0 and Alice in row 1.
        assertEquals("Bob", rowName(list, 0));
        // Alice's time is today, so the row shows only the part after index 9, the "hh:mm a"
        // clock.
        assertEquals(NOW.substring(9), ((TextView) list.getChildAt(1).findViewById(R.id.txtdate)).getText().toString());

        EditText search = history.findViewById(R.id.searchtext);
        // The lower-case query still finds "Alice", so the name search ignores case.
        search.setText("ali");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Alice", rowName(shownList(history), 0));
        // Nothing matching hides the list.
        search.setText("zed");
        waitFor(() -> list.getVisibility() == View.GONE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aChatWithoutPictureShowsTheDefaultOneAfterASearch() throws Exception {
        ChatHeadHistoryActivity history = twoChatsListed();
        RecyclerView list = shownList(history);
        EditText search = history.findViewById(R.id.searchtext);
        search.setText("ali");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Lays out the filtered list, so a row view showing Alice's picture exists and can be
        // reused for Bob once the search is cleared.
        shownList(history);
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        ImageView bob = shownList(history).getChildAt(0).findViewById(R.id.imgIcon);
        Bitmap shown = ((BitmapDrawable) bob.getDrawable()).getBitmap();
        // Bob has no stored picture. His row must show the default chat_icon, not a picture left
        // over from the reused row.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(history.getResources(), R.mipmap.chat_icon)));
    }

    @Test
    public void chatDeletedInItsHistoryIsGoneFromTheList() {
        ChatHeadHistoryActivity history = twoChatsListed();
        // Row 0 is Bob's, and clicking it opens his history screen with his name in PersonName.
        shownList(history).getChildAt(0).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(ChatHeadHistoryViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("PersonName"));

        ChatHeadHistoryViewActivity view = Robolectric.buildActivity(ChatHeadHistoryViewActivity.class, open).setup().get();
        idle();
        view.findViewById(R.id.delete_chat_in_chat_Screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent back = shadowOf(view).getNextStartedActivity();
        assertEquals(ChatHeadHistoryActivity.class.getName(), back.getComponent().getClassName());
        // A list built from the intent the history screen sent must no longer show Bob.
        RecyclerView list = shownList(Robolectric.buildActivity(ChatHeadHistoryActivity.class, back).setup().get());
        assertEquals(1, list.getChildCount());
        assertEquals("Alice", rowName(list, 0));
    }

    @Test
    public void drawerPolicyEntryShowsThePolicy() {
        ChatHeadPolicyActivity policy = openFromStart(R.id.privacypolicy_ly, ChatHeadPolicyActivity.class);
        String text = ((TextView) policy.findViewById(R.id.policy_text)).getText().toString();
        // The test only checks that the shown text contains these two phrases.
        assertTrue(text.contains("WhatsApp Business"));
        assertTrue(text.contains("translation service"));
        policy.findViewById(R.id.back_btn).performClick();
        assertTrue(policy.isFinishing());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // All three events share the same down time and are 10 ms apart, forming a single drag
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static File profileJpg() {
        // This is the file the crop screen writes on save. getDir creates the directory if it does
        // not exist.
        return new File(RuntimeEnvironment.getApplication().getDir("imageDir", 0), "profile.jpg");
    }

    @Test
    public void croppedPictureBecomesTheChatBackground() {
        ChatHeadLayoutActivity layout = Robolectric.setupActivity(ChatHeadLayoutActivity.class);
        // Set before the crop screen is created, since that screen takes its picture from this
        // static field.
        ChatHeadLayoutActivity.pendingBitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ChatHeadCropPhotoActivity crop = Robolectric.setupActivity(ChatHeadCropPhotoActivity.class);
        ChatHeadCropView cropView = crop.findViewById(R.id.crop_view);
        // Laid out 400 by 400, so the 400 by 200 picture fits the full width.
        cropView.layout(0, 0, 400, 400);
        // The picture fills 400x200 at (0, 100); the frame's left edge is dragged to the middle.
        drag(cropView, 0, 200, 200, 200);
        crop.findViewById(R.id.crop_save_btn).performClick();

        // Saving returns RESULT_OK, finishes the crop screen and writes profile.jpg.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        assertTrue(profileJpg().exists());
        // The result is passed to the layout screen by hand, with request code 101, because the
        // two activities were built separately.
        layout.onActivityResult(101, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) layout.findViewById(R.id.backgroundimage)).getDrawable()).getBitmap();
        // Once the left edge has been dragged from 0 to 200, the crop covers x 200 to 400 across
        // the full picture height, so the result is 200 by 200.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void cancelledCropSavesNothing() {
        ChatHeadLayoutActivity.pendingBitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ChatHeadCropPhotoActivity crop = Robolectric.setupActivity(ChatHeadCropPhotoActivity.class);
        crop.findViewById(R.id.crop_cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        // Cancelling returns RESULT_CANCELED and writes no profile.jpg.
        assertFalse(profileJpg().exists());
    }
}
