/*
 * Robolectric tests of message translation and of the tutorial's GIF pages. The translation tests
 * store a server address in the settings preferences under translateurl and make AsyncTask work
 * run inline, then idle the main looper to deliver the result. One test goes through
 * ChatHeadService into a chat window's list against a local server from the stubs package; the
 * other runs TranslateTask alone with a callback and no server. The tutorial test checks that a
 * GIF stops after one loop and how many pages the pager keeps.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.TranslateTask;
import com.raldatix.chatheatwhtsappnobluetick.stubs.TranslateStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

/** Translation and the tutorial's GIF pages, as they run on the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    private static Context pointTranslationAt(String url) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address is stored before the task reads it.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("translateurl", url).commit();
        // TranslateTask's background work runs at once, so idling the main looper delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return context;
    }

    private static String text(View row, int id) {
        // Reads the text of a TextView found by id inside one list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messageIsShownWithItsTranslationFromTheStandInServer() throws Exception {
        TranslateStubServer server = TranslateStubServer.start(0);
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        try {
            pointTranslationAt(server.url());
            ChatHeadService service = Robolectric.buildService(ChatHeadService.class).create().get();
            // The key joins the package and the sender with '#'; the message has the current time
            // and no picture.
            service.showMessage("com.whatsapp#Anna", new SpannableString("Hola amigo"), System.currentTimeMillis(), null, true);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = service.createView("com.whatsapp#Anna", null, null).findViewById(R.id.chat_head_window_list);
            // The list gets an exact 1000x2000 size and a layout pass, so the RecyclerView binds
            // its first row; without this, getChildAt(0) would return null.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            View row = list.getChildAt(0);
            // startsWith is used because the row may hold more text after the message.
            assertTrue(text(row, R.id.singleMessage).startsWith("Hola amigo"));
            // The device language here is English; the translation sits below the original.
            assertTrue(text(row, R.id.translatetextMessage).startsWith("Hello friend "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noServerShowsTheFailure() {
        // A one-slot array lets the lambda hand its result out.
        String[] translated = new String[1];
        // The test expects this loopback address to refuse the connection, so the task takes its
        // failure path.
        new TranslateTask(pointTranslationAt("http://127.0.0.1:9"), 0, true, "es", "hello", null, 1L, null,
                (incoming, id, message, trans, view, time, background) -> translated[0] = trans.toString()).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to translate..", translated[0]);
    }

    private static void assertGifPages(ViewGroup pager, int count) {
        // Every page the pager holds must be an ImageView whose GIF was decoded to a positive
        // width and height.
        assertEquals(count, pager.getChildCount());
        for (int i = 0; i < count; i++) {
            GifDrawable gif = (GifDrawable) ((ImageView) pager.getChildAt(i)).getDrawable();
            assertTrue(gif.getIntrinsicWidth() > 0 && gif.getIntrinsicHeight() > 0);
        }
    }

    @Test
    public void tutorialShowsEightGifPagesAndStopsAGifAfterItsLoop() {
        ChatHeadHowToUseActivity activity = Robolectric.buildActivity(ChatHeadHowToUseActivity.class).setup().get();
        ViewGroup pager = activity.findViewById(R.id.viewPage);
        TextView dots = activity.findViewById(R.id.dotstext);
        // The first page's GIF is already running when the screen opens.
        GifDrawable first = (GifDrawable) ((ImageView) pager.getChildAt(0)).getDrawable();
        assertTrue(first.isRunning());
        // Advancing the clock past one loop (its duration plus 100 ms) shows the GIF stops after a
        // single loop instead of repeating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first.getDuration() + 100));
        assertFalse(first.isRunning());
        // Pages are kept one either side of the one shown.
        for (int page = 0; page < 7; page++) {
            // On the first page the pager holds only that page and its right neighbour, 2 in all;
            // on pages 2 to 7 it holds 3.
            assertGifPages(pager, page == 0 ? 2 : 3);
            activity.findViewById(R.id.right_btn).performClick();
        }
        // On the last page only it and its left neighbour remain.
        assertGifPages(pager, 2);
        assertEquals("8/8", dots.getText().toString());
    }
}
