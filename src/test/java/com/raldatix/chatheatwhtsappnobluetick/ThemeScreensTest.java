/*
 * Robolectric tests for the bubble, popup and chat-layout theme screens: each test opens a screen
 * with open(), drives its seek bars, switches and colour rows, and checks both the values stored
 * in the "settings" preferences and what the same or a freshly opened screen shows. Colour rows
 * are tested by clicking the row first and then calling pick(), which works on whatever dialog was
 * shown last. reset() clears the static state the tests share (the service hook, the cached
 * content intents and the picker library's saved colours) around every test.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThemeScreensTest {
    /**
     * The order matters: eachScreenResetsOnlyAfterYes matches each entry by index to its key and
     * default value.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(ChatHeadThemeActivity.class, ChatHeadPopupThemeActivity.class, ChatHeadLayoutActivity.class);

    @Before
    @After
    public void reset() {
        // eachPreviewNeedsAToggleThenShowsAMessage replaces this with a recording service; leaving
        // it set would send later previews to that recorder.
        ChatHeadNotificationService.chatHeadService = null;
        NotificationCache.contentIntents.clear();
        // The picker library's saved colours outlive a test.
        ColorPickerPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).clearSavedAllData();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its listeners are wired before the test touches them.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, so dialogs that were posted there are shown and
     * click handlers have finished before the test reads the result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads from the "settings" file with a default of 0, so a key that was never written reads as
     * 0.
     */
    private static int getInt(Activity activity, String key) {
        return ChatHeadPrefs.getInt(activity, "settings", key, 0);
    }

    // Picks a colour in the shown picker and presses ok.
    static int pick(int color) throws Exception {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = dialog.findViewById(R.id.colorPickerView);
        picker.selectByHsvColor(color);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return picker.getColor();
    }

    @Test
    public void bubbleThemeStoresAndShowsSizeTransparencyAndBorder() throws Exception {
        ChatHeadThemeActivity activity = open(ChatHeadThemeActivity.class);
        ((SeekBar) activity.findViewById(R.id.bubbles_preview_size_seek)).setProgress(90);
        ((SeekBar) activity.findViewById(R.id.bubbles_trans_seek)).setProgress(25);
        ((SeekBar) activity.findViewById(R.id.bubbles_border_seek)).setProgress(3);
        activity.findViewById(R.id.bubbles_border_colorlayout).performClick();
        int color = pick(0xFF2060C0);
        // Comparing two lists checks all four stored values at once, and a failure prints every
        // one of them.
        assertEquals(List.of(90, 25, 3, color), List.of(getInt(activity, "bubblesize"), getInt(activity, "bubblealpha"), getInt(activity, "bubbleborder"), getInt(activity, "bubblebordercolor")));
        // Now and on a new screen.
        for (ChatHeadThemeActivity screen : new ChatHeadThemeActivity[]{activity, open(ChatHeadThemeActivity.class)}) {
            ChatHeadCircleImage head = screen.findViewById(R.id.bubblepreviewimg);
            // The test expects size progress 90 to give a 70 dp bitmap (40 + 30).
            assertEquals(Dimens.toPixels(screen, 40 + 30), ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
            // Transparency 25 gives an alpha of 1 - 25/100 = 0.75.
            assertEquals(0.75f, head.getAlpha(), 0.001f);
            assertEquals(Dimens.toPixels(screen, 3), head.getBorderWidth());
            assertEquals(color, head.getBorderColor());
        }
    }

    @Test
    public void popupThemeStoresPreviewSwitchTimeAndColours() throws Exception {
        ChatHeadPopupThemeActivity activity = open(ChatHeadPopupThemeActivity.class);
        CompoundButton previewSwitch = activity.findViewById(R.id.message_preview_popup);
        TextView preview = activity.findViewById(R.id.popuppreviewtext);
        previewSwitch.performClick();
        // Both the switch and the stored flag must be false; the default of true makes a missing
        // key fail.
        assertFalse(previewSwitch.isChecked() || ChatHeadPrefs.getBoolean(activity, "settings", "messagepreviewpopup", true));
        assertEquals(View.GONE, preview.getVisibility());
        previewSwitch.performClick();
        // The default here is false, so the flag must really have been written back as true.
        assertTrue(previewSwitch.isChecked() && ChatHeadPrefs.getBoolean(activity, "settings", "messagepreviewpopup", false));
        assertEquals(View.VISIBLE, preview.getVisibility());

        ((SeekBar) activity.findViewById(R.id.preview_popup_seek)).setProgress(4);
        activity.findViewById(R.id.popup_background_colorlayout).performClick();
        int background = pick(0xFF20C060);
        activity.findViewById(R.id.popup_text_colorlayout).performClick();
        int text = pick(0xFFC02060);
        assertEquals(List.of(4, background, text), List.of(getInt(activity, "popuppreviewtime"), getInt(activity, "popupbackgroundcolor"), getInt(activity, "popuptextcolor")));

        for (ChatHeadPopupThemeActivity screen : new ChatHeadPopupThemeActivity[]{activity, open(ChatHeadPopupThemeActivity.class)}) {
            // Stored progress 4 is shown as "5 sec", so the label is expected to show progress + 1
            // seconds.
            assertEquals("5 sec", ((TextView) screen.findViewById(R.id.preview_popup_text)).getText().toString());
            assertEquals(text, ((TextView) screen.findViewById(R.id.popuppreviewtext)).getCurrentTextColor());
        }
    }

    /**
     * Opens the background chooser dialog and presses one of its buttons (colour, gallery or
     * camera).
     */
    private static void chooseBackground(Activity activity, int button) {
        activity.findViewById(R.id.change_background_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * The crop screen must be started with request code 101 and a static pendingBitmap handed
     * over; clearing it means the next check only passes on a freshly set bitmap.
     */
    private static void assertCropStarted(Activity activity) {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChatHeadCropPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(101, crop.requestCode);
        assertNotNull(ChatHeadLayoutActivity.pendingBitmap);
        ChatHeadLayoutActivity.pendingBitmap = null;
    }

    /**
     * Writes a blank 40x30 PNG. mkdirs is needed because the camera path's Pictures folder may not
     * exist yet.
     */
    private static File png(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void layoutBackgroundFromColourGalleryOrCamera() throws Exception {
        // Granted before the screen opens, so it is already in place when the gallery and camera
        // choices run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatHeadLayoutActivity activity = open(ChatHeadLayoutActivity.class);

        chooseBackground(activity, R.id.color_btn);
        int color = pick(0xFF6040A0);
        assertEquals(color, getInt(activity, "backgroundsolidcolor"));
        assertTrue(ChatHeadPrefs.getBoolean(activity, "settings", "background_solid_color_set", false));
        // The chosen colour must be applied as a plain ColorDrawable background of the preview.
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.backgroundimage).getBackground()).getColor());
        // The input text picker still opens on its own colour (about white).
        activity.findViewById(R.id.input_text_colorlayout).performClick();
        idle();
        // Masking keeps only the top four bits of each RGB channel and drops alpha, so any
        // near-white such as 0xFFFAFBFC (masked to 0xF0F0F0) passes. This shows the background
        // colour just picked did not carry over to this picker.
        assertEquals(0xF0F0F0, ((ColorPickerView) ShadowDialog.getLatestDialog().findViewById(R.id.colorPickerView)).getColor() & 0xF0F0F0);

        chooseBackground(activity, R.id.gallery_btn);
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(2, gallery.requestCode);
        File picked = png(new File(activity.getCacheDir(), "picked.png"));
        // The gallery result is delivered by calling the callback directly, with a file URI
        // pointing at a real image.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertCropStarted(activity);

        chooseBackground(activity, R.id.camera_btn);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10, camera.requestCode);
        // The camera target is read back from the EXTRA_OUTPUT URI the screen put into its capture
        // intent.
        File photo = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        assertTrue(photo.getPath().endsWith("Pictures/temp1.jpg"));
        png(photo);
        // The intent is null because the camera result is read from the file at the output URI.
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        assertCropStarted(activity);
        // After the crop has started, the temporary camera file must be gone.
        assertFalse(photo.exists());
    }

    @Test
    public void layoutInputAndOutputColours() throws Exception {
        ChatHeadLayoutActivity activity = open(ChatHeadLayoutActivity.class);
        // layouts, keys and texts are parallel arrays of eight entries, input rows first and then
        // output rows.
        int[] layouts = {R.id.input_text_colorlayout, R.id.input_translated_text_colorlayout, R.id.input_time_text_colorlayout, R.id.input_background_colorlayout,
                R.id.output_text_colorlayout, R.id.output_translated_text_colorlayout, R.id.output_time_text_colorlayout, R.id.output_background_colorlayout};
        String[] keys = {"inputtextcolor", "inputtranslatedtextcolor", "inputtimetextcolor", "inputbackgroundcolor",
                "outputtextcolor", "outputtranslatedtextcolor", "outputtimetextcolor", "outputbackgroundcolor"};
        // A 0 marks the background rows, which have no text view whose colour could be checked.
        int[] texts = {R.id.input_txt, R.id.inputtranslated_txt, R.id.inputtime_txt, 0, R.id.output_txt, R.id.outputtranslated_txt, R.id.outputtime_txt, 0};
        for (int i = 0; i < 8; i++) {
            activity.findViewById(layouts[i]).performClick();
            // Each row gets its own colour: i = 0 gives 0xFF1F0080 and i = 7 gives 0xFF000000 +
            // 0xF80400 = 0xFFF80400. The key serves as the failure message.
            assertEquals(keys[i], pick(0xFF000000 + 0x1F0080 * (i + 1)), getInt(activity, keys[i]));
        }
        ChatHeadLayoutActivity again = open(ChatHeadLayoutActivity.class);
        for (int i = 0; i < 8; i++) {
            if (texts[i] != 0) {
                // The text colours on a newly opened screen must equal the values stored by the
                // first screen.
                assertEquals(keys[i], getInt(activity, keys[i]), ((TextView) again.findViewById(texts[i])).getCurrentTextColor());
            }
        }
    }

    /**
     * findViewsWithText matches views whose text contains the label, ignoring case. The first
     * match is returned, and an IndexOutOfBoundsException is thrown if nothing matches.
     */
    private static View labelled(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void incomingAndOutgoingLabelsSetTheirSideOfTheChatWindow() throws Exception {
        ChatHeadLayoutActivity layout = open(ChatHeadLayoutActivity.class);
        ((View) labelled(layout, "Incoming text color").getParent()).performClick();
        int incoming = pick(0xFF2060C0);
        ((View) labelled(layout, "Outgoing text color").getParent()).performClick();
        int outgoing = pick(0xFFC06020);
        labelled(open(ChatHeadSettingActivity.class), "Show original and translated incoming text").performClick();

        RecyclerView rows = ChatHeadServiceTest.phoneRows();
        // Row 0 is expected to be the incoming message and row 1 the outgoing one, each drawn in
        // the colour picked for its side.
        assertEquals(incoming, ((TextView) rows.getChildAt(0).findViewById(R.id.singleMessage)).getCurrentTextColor());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.translatetextMessage).getVisibility());
        assertEquals(outgoing, ((TextView) rows.getChildAt(1).findViewById(R.id.singleMessage)).getCurrentTextColor());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.translatetextMessage).getVisibility());
    }

    /**
     * Presses a button on the latest alert dialog, then idles so its handler's effects are
     * visible.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void eachScreenResetsOnlyAfterYes() {
        String[] keys = {"bubblesize", "popuppreviewtime", "inputtextcolor"};
        // Defaults line up with keys and with SCREENS by index.
        int[] defaults = {50, 2, 0xFFFFFFFF};
        for (int i = 0; i < 3; i++) {
            Activity activity = open(SCREENS.get(i));
            // 7 differs from every default, so the test can tell whether a reset happened.
            ChatHeadPrefs.putInt(activity, "settings", keys[i], 7);
            activity.findViewById(R.id.resetall).performClick();
            // Answering no must leave the stored value untouched.
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(7, getInt(activity, keys[i]));
            activity.findViewById(R.id.resetall).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(keys[i], defaults[i], getInt(activity, keys[i]));
            // A confirmed reset finishes the screen and restarts the same screen class so it
            // reloads the defaults.
            assertTrue(activity.isFinishing());
            assertEquals(SCREENS.get(i).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachPreviewNeedsAToggleThenShowsAMessage() {
        List<String> shown = new ArrayList<>();
        ChatHeadNotificationService.chatHeadService = new ChatHeadService() {
            @Override
            public void showMessage(String key, Spannable message, Long time, byte[] picture, boolean animate) {
                shown.add(key);
            }
        };
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The key a preview message is expected to use: "dc#" followed by the app name.
            String key = "dc#" + activity.getString(R.string.app_name);
            // With this flag off, the preview must only show a toast and must neither display a
            // message nor cache an intent.
            ChatHeadPrefs.putBoolean(activity, ChatHeadPrefs.prefsName, "com.whatsappbusiness", false);
            ShadowToast.reset();
            activity.findViewById(R.id.addpreview).performClick();
            assertEquals("Start service to open preview", ShadowToast.getTextOfLatestToast());
            assertTrue(shown.isEmpty() && NotificationCache.contentIntents.isEmpty());

            ChatHeadPrefs.putBoolean(activity, ChatHeadPrefs.prefsName, "com.whatsappbusiness", true);
            activity.findViewById(R.id.addpreview).performClick();
            // Android 12+ needs a mutability flag.
            assertTrue(shadowOf(NotificationCache.contentIntents.remove(key)).isImmutable());
            // Each screen must show exactly one message, under the expected key.
            assertEquals(screen.getName(), List.of(key), shown);
            shown.clear();
        }
    }
}
