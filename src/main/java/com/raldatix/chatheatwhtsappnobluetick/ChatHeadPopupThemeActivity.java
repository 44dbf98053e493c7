/*
 * Lets the user tune the popup that shows message text next to a chat bubble: whether it appears,
 * how long it stays (1 to 5 seconds), and its background and text colours. onCreate reads each
 * value from the "settings" prefs, applies it to a sample popup view and its colour swatches, and
 * only then attaches the listeners. Each handler writes the new value back under the same key and
 * updates the sample at once. The add-preview button asks the running chat head service to show a
 * random test message. The reset stores defaults and restarts the screen so that onCreate reads
 * them back.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.util.Random;

public class ChatHeadPopupThemeActivity extends AppCompatActivity {

    /**
     * Bound by findViewById in onCreate before the listener that uses each one is attached, so the
     * handlers below can use them without null checks.
     */
    ImageView backButton, addPreviewButton, resetAllButton;
    SwitchCompat messagePreviewSwitch;
    /**
     * popupPreviewText is the sample popup; its visibility, text colour, background tint and side
     * drawables mirror the saved settings.
     */
    TextView popupPreviewText, previewTimeText;
    ChatHeadCircleImage popupBackgroundColorImage, popupTextColorImage;
    RelativeLayout popupBackgroundLayout, popupTextLayout;
    SeekBar previewSeekBar;

    private void onBackClick(View v) {
        onBackPressed(); //Goes back to previous activity
    }

    /**
     * Goes on only when the chat head is enabled for at least one of the two WhatsApp package
     * names stored in ChatHeadPrefs.prefsName; otherwise it just shows a toast.
     */
    private void showPreview(View v) {

        if (ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false) ||
                ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {

            // A fixed key built from the app name, so the preview has its own bubble entry; the
            // same string keys both the content intent stored below and the showMessage call.
            String bubbleKey = "dc#" + getResources().getString(R.string.app_name);

            // Registers what this key opens: a PendingIntent that starts ChatHeadStartActivity.
            // Newer Android releases reject a PendingIntent that sets neither FLAG_IMMUTABLE nor
            // FLAG_MUTABLE.
            NotificationCache.contentIntents.put(bubbleKey,
                    PendingIntent.getActivity(this, 0, new Intent(this, ChatHeadStartActivity.class), PendingIntent.FLAG_IMMUTABLE));

            // A static reference held by the notification service. When it is null nothing is
            // shown, and because of the return below no toast appears either.
            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            if(chatHeadService != null) {
                String[] messages = new String[] { "Hey!!!", "Have a good day!", "What's up?", "Hope you are doing well.",  "Hello there!",
                        "hello", "WhatsApp chat head preview is here..", "Hi"};

                // nextInt(8) gives an index 0..7 and must stay equal to the length of messages. A
                // ninth message added without changing it would never be picked.
                chatHeadService.showMessage(bubbleKey, new SpannableString(messages[new Random().nextInt(8)]), System.currentTimeMillis(), null, false);
            }
            return;
        }

        Toast.makeText(this, "Start service to open preview", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the ok button stores a colour, through applyTextColor; cancel closes the dialog and
     * leaves the saved colour as it was.
     */
    private void pickTextColor(View v) {
        // Black, the same default used in onCreate and by the reset.
        int initialColor = ChatHeadPrefs.getInt(this, "settings", "popuptextcolor", Color.BLACK);

        ColorPickerDialog.Builder dialog = new ColorPickerDialog.Builder(this);
        dialog.setTitle("Select color");
        dialog.setPreferenceName("popuptextcolor");
        dialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> applyTextColor(envelope, fromUser));
        dialog.setNegativeButton("cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        // Only hue and brightness can be changed; the alpha slider is left off.
        dialog.attachAlphaSlideBar(false);
        dialog.attachBrightnessSlideBar(true);
        dialog.setBottomSpace(12);

        // Opens the picker on the currently saved colour, for example black on a fresh install.
        dialog.getColorPickerView().setInitialColor(initialColor);
        dialog.show();
    }

    /**
     * Asks first; the "No" button does nothing, so a stray tap changes no setting.
     */
    private void confirmResetAll(View v) {

        new AlertDialog.Builder(this)
                .setMessage("Do you really want to reset all settings?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // These must match the defaults the reads use: true for the preview, 2 for
                        // the time, white for the background, black for the text. Otherwise a reset
                        // and a fresh install would look different.
                        ChatHeadPrefs.putBoolean(ChatHeadPopupThemeActivity.this, "settings", "displaybadge", false);
                        ChatHeadPrefs.putBoolean(ChatHeadPopupThemeActivity.this, "settings", "messagepreviewpopup", true);

                        // 2 is a seek position, not seconds: it is shown as 3 sec.
                        ChatHeadPrefs.putInt(ChatHeadPopupThemeActivity.this, "settings", "popuppreviewtime", 2);

                        ChatHeadPrefs.putInt(ChatHeadPopupThemeActivity.this, "settings", "popupbackgroundcolor", Color.WHITE);
                        ChatHeadPrefs.putInt(ChatHeadPopupThemeActivity.this, "settings", "popuptextcolor", Color.BLACK);

                        Toast.makeText(ChatHeadPopupThemeActivity.this,"Default settings applied",Toast.LENGTH_SHORT).show();

                        // Restarts this same activity with no transition animation on either side,
                        // so onCreate runs again and every control and the sample popup show the
                        // defaults just stored.
                        ChatHeadPopupThemeActivity.this.finish();
                        ChatHeadPopupThemeActivity.this.overridePendingTransition(0, 0);
                        ChatHeadPopupThemeActivity.this.startActivity(ChatHeadPopupThemeActivity.this.getIntent());
                        ChatHeadPopupThemeActivity.this.overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> { })
                .show();
    }

    /**
     * Flips the stored value instead of using isChecked, then forces the switch and the sample to
     * match it. Example: stored true, user turns the switch off, so the sample is hidden, the
     * switch stays off and false is saved. setChecked with the value the switch already has does
     * not call this listener again.
     */
    private void onMessagePreviewToggled(CompoundButton buttonView, boolean isChecked) {

        if(ChatHeadPrefs.getBoolean(this, "settings", "messagepreviewpopup", true)) {
            this.popupPreviewText.setVisibility(View.GONE);
            this.messagePreviewSwitch.setChecked(false);
            ChatHeadPrefs.putBoolean(this, "settings", "messagepreviewpopup", false);
        }
        else {
            this.popupPreviewText.setVisibility(View.VISIBLE);
            this.messagePreviewSwitch.setChecked(true);
            ChatHeadPrefs.putBoolean(this, "settings", "messagepreviewpopup", true);
        }
    }

    /**
     * Saves the colour and shows it in two places: MULTIPLY tints the swatch image, and SRC_ATOP
     * paints the sample's background only where that drawable is already drawn, keeping its
     * transparent areas.
     */
    private void applyBackgroundColor(ColorEnvelope envelope, boolean fromUser) {
        ChatHeadPrefs.putInt(this, "settings", "popupbackgroundcolor", envelope.getColor());
        this.popupBackgroundColorImage.getDrawable().setColorFilter(envelope.getColor(), PorterDuff.Mode.MULTIPLY);
        this.popupPreviewText.getBackground().setColorFilter(envelope.getColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Same dialog set up as in pickTextColor, but for the background key; white is used when
     * nothing is saved.
     */
    private void pickBackgroundColor(View v) {

        int initialColor = ChatHeadPrefs.getInt(this, "settings", "popupbackgroundcolor", Color.WHITE);

        ColorPickerDialog.Builder dialog = new ColorPickerDialog.Builder(this);
        dialog.setTitle("Select color");
        dialog.setPreferenceName("popupbackgroundcolor");
        dialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> applyBackgroundColor(envelope, fromUser));
        dialog.setNegativeButton("cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.attachAlphaSlideBar(false);
        dialog.attachBrightnessSlideBar(true);
        dialog.setBottomSpace(12);

        dialog.getColorPickerView().setInitialColor(initialColor);
        dialog.show();
    }

    /**
     * Saves the colour, applies it directly as the sample's text colour and tints the text swatch
     * with MULTIPLY.
     */
    private void applyTextColor(ColorEnvelope envelope, boolean fromUser) {
        ChatHeadPrefs.putInt(this, "settings", "popuptextcolor", envelope.getColor());
        this.popupTextColorImage.getDrawable().setColorFilter(envelope.getColor(), PorterDuff.Mode.MULTIPLY);
        this.popupPreviewText.setTextColor(envelope.getColor());
    }

    /**
     * getCompoundDrawables gives the left, top, right and bottom drawables, any of which may be
     * null. SRC_IN keeps each drawable's shape and replaces its colour with the given one.
     */
    private void tintCompoundDrawables(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_popup_theme);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> onBackClick(view));

        addPreviewButton = findViewById(R.id.addpreview);
        addPreviewButton.setOnClickListener(view -> showPreview(view));

        resetAllButton = findViewById(R.id.resetall);
        resetAllButton.setOnClickListener(view -> confirmResetAll(view));

        messagePreviewSwitch = findViewById(R.id.message_preview_popup);
        popupPreviewText = findViewById(R.id.popuppreviewtext);
        // true when nothing is stored, so the preview popup is on by default.
        boolean isMessagePreviewEnabled = ChatHeadPrefs.getBoolean(this, "settings", "messagepreviewpopup", true);
        // Set before the listener is attached, so restoring the saved state does not run
        // onMessagePreviewToggled and flip it.
        messagePreviewSwitch.setChecked(isMessagePreviewEnabled);
        popupPreviewText.setVisibility(isMessagePreviewEnabled ? View.VISIBLE : View.GONE);
        messagePreviewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onMessagePreviewToggled(compoundButton, isChecked));

        popupBackgroundLayout = findViewById(R.id.popup_background_colorlayout);
        popupTextLayout = findViewById(R.id.popup_text_colorlayout);

        previewSeekBar = findViewById(R.id.preview_popup_seek);
        previewTimeText = findViewById(R.id.preview_popup_text);

        // Five positions, 0 to 4, each shown as one second more: 0 gives 1 sec, 4 gives 5 sec.
        previewSeekBar.setMax(4);

        int seekPosition = ChatHeadPrefs.getInt(this, "settings", "popuppreviewtime", 2);
        previewTimeText.setText((seekPosition+1) + " sec");

        // Also set before the listener exists, so loading the position does not write it back to
        // the prefs.
        previewSeekBar.setProgress(seekPosition);
        previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every change, including each step while dragging, so the last position
                // reached is always the stored one.
                ChatHeadPrefs.putInt(ChatHeadPopupThemeActivity.this, "settings", "popuppreviewtime", progress);
                previewTimeText.setText((progress+1) + " sec");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        popupBackgroundColorImage = findViewById(R.id.popup_background_color);
        int popupBackgroundColor = ChatHeadPrefs.getInt(this, "settings", "popupbackgroundcolor", Color.WHITE);

        // Gives the sample's side drawables the same colour as the popup body.
        tintCompoundDrawables(popupPreviewText, popupBackgroundColor);

        popupBackgroundColorImage.getDrawable().setColorFilter(popupBackgroundColor, PorterDuff.Mode.MULTIPLY);
        this.popupPreviewText.getBackground().setColorFilter(popupBackgroundColor, PorterDuff.Mode.SRC_ATOP);

        popupBackgroundLayout.setOnClickListener(view -> pickBackgroundColor(view));

        popupTextColorImage = findViewById(R.id.popup_text_color);

        int popupTextColor = ChatHeadPrefs.getInt(this, "settings", "popuptextcolor", Color.BLACK);
        popupPreviewText.setTextColor(popupTextColor);
        popupTextColorImage.getDrawable().setColorFilter(popupTextColor, PorterDuff.Mode.MULTIPLY);

        popupTextLayout.setOnClickListener(view -> pickTextColor(view));
    }
}
