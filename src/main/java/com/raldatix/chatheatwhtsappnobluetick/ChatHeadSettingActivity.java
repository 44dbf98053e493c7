/*
 * The main settings screen for the chat bubble. Three rows open the bubble, popup and chat layout
 * theme screens. Every other control reads one key from the "settings" prefs in onCreate and
 * writes it back when changed. The switch handlers ignore the switch's own state: each one reads
 * the stored value, stores its opposite and sets the switch to match. Two settings are linked,
 * because sending translated messages needs translated input to be shown. The close-bubble option
 * also needs usage access, which is requested through the system settings screen with request code
 * 105 and checked again in onActivityResult.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;

public class ChatHeadSettingActivity extends AppCompatActivity {

    /**
     * All bound in onCreate. Each switch's checked state is a mirror of one boolean key in the
     * "settings" prefs.
     */
    RelativeLayout chatBubbleThemeLayout, popupThemeLayout, chatLayoutThemeLayout;
    SwitchCompat rememberPositionSwitch, vibrateSwitch, clearHistorySwitch, closeBubbleSwitch, showBothInputSwitch, showBothOutputSwitch, sendTranslatedSwitch;
    ImageView backButton;
    SeekBar chatFontSeekBar;
    TextView chatFontSizeLabel, chatFontText;

    private void openBubbleTheme(View v) {
        startActivity(new Intent(this, ChatHeadThemeActivity.class)); // Opens bubble theme settings page
    }

    private void openPopupTheme(View v) {
        startActivity(new Intent(this, ChatHeadPopupThemeActivity.class)); // Opens popup theme settings page
    }

    /**
     * Closes the explanation dialog first, then opens the system usage access screen. If no
     * activity handles that action, the option is turned off and the user is told; any other
     * exception is only logged.
     */
    private void openUsageAccessSettings(Dialog d, View v) {
        d.dismiss();
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 105);   //Request activity for getting usage access result
        } catch (ActivityNotFoundException e) {
            this.closeBubbleSwitch.setChecked(false);
            Toast.makeText(this, "Your device doesn't have Usage Access Settings!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without usage access the stored value is not changed here. A dialog leads to the system
     * screen, and onActivityResult sets the final state. With access granted, the value is flipped
     * the same way as the other toggles.
     */
    private void onCloseBubbleToggle(View v) {

        if(isUsageAccessDenied(this)) {
            Dialog usageAccessDialog = new Dialog(this);
            usageAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be dismissed by back or an outside tap, so the ok button is the
            // only way out of it.
            usageAccessDialog.setCancelable(false);
            // A transparent window background, so only the layout's own background is visible.
            usageAccessDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            usageAccessDialog.setContentView(R.layout.usageaccess_dialog);

            Button okBtn = usageAccessDialog.findViewById(R.id.okbtn);
            okBtn.setOnClickListener(view -> openUsageAccessSettings(usageAccessDialog, view));
            usageAccessDialog.show();
            return;
        }

        if(ChatHeadPrefs.getBoolean(this, "settings", "closebubbleopen", false)) {
            this.closeBubbleSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "closebubbleopen", false);
        } else {
            this.closeBubbleSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "closebubbleopen", true);
        }
    }

    private void openLayoutTheme(View v) {
        startActivity(new Intent(this, ChatHeadLayoutActivity.class)); // Opens chat layout theme settings page
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * The pattern every switch here follows: read the stored value (default false), store its
     * opposite and set the switch to it. The switch then always agrees with the prefs, whatever
     * state the click left it in.
     */
    private void onRememberPositionToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "rememberlastposition", false)) {
            this.rememberPositionSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "rememberlastposition", false);
        } else {
            this.rememberPositionSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "rememberlastposition", true);
        }
    }

    private void onVibrateToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "vibrateonbubbleclose", false)) {
            this.vibrateSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "vibrateonbubbleclose", false);
        } else {
            this.vibrateSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "vibrateonbubbleclose", true);
        }
    }

    private void onClearHistoryToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "clearhistoryonbubbleclose", false)) {
            this.clearHistorySwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "clearhistoryonbubbleclose", false);
        } else {
            this.clearHistorySwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "clearhistoryonbubbleclose", true);
        }
    }

    /**
     * Turning this off also turns off and stores false for sendtranslatedmessage, because
     * onSendTranslatedToggle only allows that option while this one is on. Turning it back on does
     * not restore the translated option.
     */
    private void onShowBothInputToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "showbothtextinput", true)) {
            this.showBothInputSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "showbothtextinput", false);
            this.sendTranslatedSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "sendtranslatedmessage", false);
        } else {
            this.showBothInputSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "showbothtextinput", true);
        }
    }

    private void onShowBothOutputToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "showbothtextoutput", true)) {
            this.showBothOutputSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "showbothtextoutput", false);
        } else {
            this.showBothOutputSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "showbothtextoutput", true);
        }
    }

    /**
     * Allowed only while showbothtextinput is on (default true). Otherwise the switch is pushed
     * back off, nothing is stored, and a toast names the option to enable first.
     */
    private void onSendTranslatedToggle(View v) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "showbothtextinput", true)) {
            if(ChatHeadPrefs.getBoolean(this, "settings", "sendtranslatedmessage", false)) {
                this.sendTranslatedSwitch.setChecked(false);
                ChatHeadPrefs.putBoolean(this, "settings", "sendtranslatedmessage", false);
            } else {
                this.sendTranslatedSwitch.setChecked(true);
                ChatHeadPrefs.putBoolean(this, "settings", "sendtranslatedmessage", true);
            }
        } else {
            this.sendTranslatedSwitch.setChecked(false);
            Toast.makeText(this,"Turn on show translated text on input chat option to use this option",Toast.LENGTH_LONG).show();
        }
    }

    // Returns true when usage access has not been granted to this app
    public boolean isUsageAccessDenied(Context context) {
        // checkOpNoThrow returns a mode instead of throwing. Any mode other than MODE_ALLOWED,
        // MODE_DEFAULT included, counts as denied. A package that cannot be found also counts as
        // denied.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            if(mode == AppOpsManager.MODE_ALLOWED) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores resultCode and checks the permission again, so the switch and the stored
        // closebubbleopen value follow what was actually granted.
        if(requestCode == 105) {     // Results returned for Usage access request
            if(!isUsageAccessDenied(this)) {
                this.closeBubbleSwitch.setChecked(true);
                ChatHeadPrefs.putBoolean(this, "settings", "closebubbleopen", true);    // permission allowed
            } else {
                this.closeBubbleSwitch.setChecked(false);
                ChatHeadPrefs.putBoolean(this, "settings", "closebubbleopen", false);
                Toast.makeText(this, "Please allow permission to use this option", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // When the static flag is set, back first starts ChatHeadStartActivity and clears the flag
        // so this happens only once. The activity finishes either way, and the back button uses
        // this same path.
        if(ChatHeadService.openedFromChatHead) {
            ChatHeadService.openedFromChatHead = false;
            startActivity(new Intent(this, ChatHeadStartActivity.class));  // goes back to ChatHeadStartActivity
        }
        finish(); // finishes current activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_setting);

        chatBubbleThemeLayout = findViewById(R.id.chat_bubble_theme);
        chatBubbleThemeLayout.setOnClickListener(view -> openBubbleTheme(view));

        popupThemeLayout = findViewById(R.id.chat_bubble_popup_theme);
        popupThemeLayout.setOnClickListener(view -> openPopupTheme(view));

        chatLayoutThemeLayout = findViewById(R.id.chat_layout_theme);
        chatLayoutThemeLayout.setOnClickListener(view -> openLayoutTheme(view));

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackButtonClick(view));

        chatFontSizeLabel = findViewById(R.id.chatfontsizetxt);
        chatFontSeekBar = findViewById(R.id.chat_font_seek);
        chatFontText = findViewById(R.id.chat_font_text);

        // Thirteen positions, 0 to 12, mapped to font sizes 12 to 24 by adding 12. The default
        // position 3 gives 15.
        chatFontSeekBar.setMax(12);

        // Stored as the seek offset, not as the font size itself.
        int savedChatSize = ChatHeadPrefs.getInt(this, "settings", "chatfonttextsize", 3);
        chatFontText.setText( (savedChatSize+12) + "");
        chatFontSizeLabel.setTextSize(savedChatSize+12);

        // Set before the listener is attached, so restoring the saved position does not write it
        // back.
        chatFontSeekBar.setProgress(savedChatSize);
        chatFontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every change. setTextSize(float) uses scaled pixels, so the label shows
                // the chosen size as sp.
                ChatHeadPrefs.putInt(ChatHeadSettingActivity.this, "settings", "chatfonttextsize", progress);
                chatFontText.setText( (12+progress) + "");
                chatFontSizeLabel.setTextSize(12+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        rememberPositionSwitch = findViewById(R.id.remember_last_position);
        // Only switched on here; when the stored value is false the switch keeps the state it has
        // from the layout.
        if(ChatHeadPrefs.getBoolean(this, "settings", "rememberlastposition", false))
            this.rememberPositionSwitch.setChecked(true);
        // A click listener rather than a checked-change listener, so these handlers run only on
        // user taps and not on the setChecked calls they make themselves.
        rememberPositionSwitch.setOnClickListener(view -> onRememberPositionToggle(view));

        vibrateSwitch = findViewById(R.id.vibrate_on_bubble_close);
        if(ChatHeadPrefs.getBoolean(this, "settings", "vibrateonbubbleclose", false))
            this.vibrateSwitch.setChecked(true);
        vibrateSwitch.setOnClickListener(view -> onVibrateToggle(view));

        clearHistorySwitch = findViewById(R.id.clear_history_on_bubble_close);
        if(ChatHeadPrefs.getBoolean(this, "settings", "clearhistoryonbubbleclose", false))
            this.clearHistorySwitch.setChecked(true);
        clearHistorySwitch.setOnClickListener(view -> onClearHistoryToggle(view));

        showBothInputSwitch = findViewById(R.id.show_both_text_input);
        // Both "show both" options default to true when nothing is stored.
        this.showBothInputSwitch.setChecked(ChatHeadPrefs.getBoolean(this, "settings", "showbothtextinput", true));
        showBothInputSwitch.setOnClickListener(view -> onShowBothInputToggle(view));

        showBothOutputSwitch = findViewById(R.id.show_both_text_output);
        this.showBothOutputSwitch.setChecked(ChatHeadPrefs.getBoolean(this, "settings", "showbothtextoutput", true));
        showBothOutputSwitch.setOnClickListener(view -> onShowBothOutputToggle(view));

        sendTranslatedSwitch = findViewById(R.id.send_translated_message);
        this.sendTranslatedSwitch.setChecked(ChatHeadPrefs.getBoolean(this, "settings", "sendtranslatedmessage", false));
        sendTranslatedSwitch.setOnClickListener(view -> onSendTranslatedToggle(view));

        closeBubbleSwitch = findViewById(R.id.close_bubble_open);
        // Shows the stored value without checking usage access again; that check happens on the
        // next tap, in onCloseBubbleToggle.
        this.closeBubbleSwitch.setChecked(ChatHeadPrefs.getBoolean(this, "settings", "closebubbleopen", false));
        closeBubbleSwitch.setOnClickListener(view -> onCloseBubbleToggle(view));
    }

}
