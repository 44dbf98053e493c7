/*
 * Tests the settings screen. Each switch stores its flag in the "settings" preferences through
 * ChatHeadPrefs, and a newly built screen shows what was stored. The tests also cover one switch
 * that depends on another, the font slider, a switch that needs usage access granted through a
 * dialog and a settings screen, and the buttons that open the theme screens. tap() clicks a switch
 * and asserts that its checked state equals the stored flag, so each tap checks both the view and
 * the stored value.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ChatHeadSettingActivity open() {
        return Robolectric.buildActivity(ChatHeadSettingActivity.class).setup().get();
    }

    private static boolean flag(Context context, String key, boolean def) {
        // The default is what is returned when the key has never been written, so passing the
        // opposite of the expected value shows whether the value was really stored.
        return ChatHeadPrefs.getBoolean(context, "settings", key, def);
    }

    // Taps the switch and checks it shows what was stored.
    private static boolean tap(Activity activity, int id, String key, boolean def) {
        CompoundButton view = activity.findViewById(id);
        view.performClick();
        // The key is the failure message, so a mismatch names the switch that failed.
        assertEquals(key, flag(activity, key, def), view.isChecked());
        return view.isChecked();
    }

    @Test
    public void eachSwitchIsStoredUnderItsKey() {
        ChatHeadSettingActivity activity = open();
        assertTrue(tap(activity, R.id.remember_last_position, "rememberlastposition", false));
        assertTrue(tap(activity, R.id.vibrate_on_bubble_close, "vibrateonbubbleclose", false));
        assertTrue(tap(activity, R.id.clear_history_on_bubble_close, "clearhistoryonbubbleclose", false));
        // This switch starts checked, because its default is true, so a tap turns it off.
        assertFalse(tap(activity, R.id.show_both_text_output, "showbothtextoutput", true));
        // A new screen shows what is stored.
        ChatHeadSettingActivity again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.remember_last_position)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.show_both_text_output)).isChecked());
    }

    @Test
    public void sendTranslatedOnlyWhileTranslatedInputShown() {
        ChatHeadSettingActivity activity = open();
        assertTrue(tap(activity, R.id.send_translated_message, "sendtranslatedmessage", false));
        assertFalse(tap(activity, R.id.show_both_text_input, "showbothtextinput", true));
        // Read with a default of true, this still returns false, so turning off the
        // translated-input switch wrote false rather than leaving the key unset.
        assertFalse(flag(activity, "sendtranslatedmessage", true));
        assertFalse(((CompoundButton) activity.findViewById(R.id.send_translated_message)).isChecked());
        // Can't come back on while translated input is hidden.
        assertFalse(tap(activity, R.id.send_translated_message, "sendtranslatedmessage", false));
        assertEquals("Turn on show translated text on input chat option to use this option", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatFontSizeIsStoredAndShown() {
        ChatHeadSettingActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.chat_font_seek)).setProgress(7);
        // The slider's progress is stored unchanged under "chatfonttextsize", and the fallback 3
        // applies only when nothing is stored.
        assertEquals(7, ChatHeadPrefs.getInt(activity, "settings", "chatfonttextsize", 3));
        ChatHeadSettingActivity again = open();
        // A new screen shows 19 for the stored progress of 7.
        assertEquals("19", ((TextView) again.findViewById(R.id.chat_font_text)).getText().toString());
    }

    @Test
    public void closeOnOpenNeedsUsageAccess() throws Exception {
        ChatHeadSettingActivity activity = open();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).uid;
        // MODE_DEFAULT means usage access is not granted to this app's uid.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        CompoundButton closeSwitch = activity.findViewById(R.id.close_bubble_open);
        closeSwitch.performClick();
        // Without access the tap does not store the flag. Instead it shows a dialog whose OK
        // button opens the usage access settings with request code 105.
        assertFalse(flag(activity, "closebubbleopen", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", request.intent.getAction());
        assertEquals(105, request.requestCode);

        // Back without access: stays off.
        activity.onActivityResult(105, Activity.RESULT_CANCELED, null);
        assertFalse(closeSwitch.isChecked() || flag(activity, "closebubbleopen", false));
        assertEquals("Please allow permission to use this option", ShadowToast.getTextOfLatestToast());

        // Back with access: on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(105, Activity.RESULT_OK, null);
        // Once access is allowed, the same result code turns the switch on and stores the flag.
        assertTrue(closeSwitch.isChecked() && flag(activity, "closebubbleopen", false));

        // With access a tap toggles it directly.
        assertFalse(tap(activity, R.id.close_bubble_open, "closebubbleopen", false));
    }

    @Test
    public void opensThemeScreensAndBackGoesToStartOnlyFromAChatHead() {
        ChatHeadSettingActivity activity = open();
        int[] ids = {R.id.chat_bubble_theme, R.id.chat_bubble_popup_theme, R.id.chat_layout_theme};
        Class<?>[] screens = {ChatHeadThemeActivity.class, ChatHeadPopupThemeActivity.class, ChatHeadLayoutActivity.class};
        // Each button must start the matching screen, in the same order as the two arrays.
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.back_btn).performClick();
        // Opened normally, back only finishes the screen and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // This static flag stays set until the screen clears it. Set to true, back goes to the
        // start screen and resets the flag to false.
        ChatHeadService.openedFromChatHead = true;
        ChatHeadSettingActivity fromHead = open();
        fromHead.findViewById(R.id.back_btn).performClick();
        assertEquals(ChatHeadStartActivity.class.getName(), shadowOf(fromHead).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ChatHeadService.openedFromChatHead);
        assertTrue(fromHead.isFinishing());
    }
}
