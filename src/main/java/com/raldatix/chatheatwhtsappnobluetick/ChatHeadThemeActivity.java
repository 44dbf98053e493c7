/*
 * Settings screen for the chat bubble look: size, transparency, border width and border color.
 * Each control is restored from the "settings" preference file in onCreate, writes back on every
 * change, and updates bubblePreviewImg at once so the user sees the result. Reset writes the
 * defaults and restarts the activity so onCreate reloads them, and the preview button asks the
 * running ChatHeadService to show a sample bubble.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.util.Random;

public class ChatHeadThemeActivity extends AppCompatActivity {

    ImageView backButton;
    ImageView resetButton;
    ImageView addPreviewButton;

    ChatHeadCircleImage bubblePreviewImg;

    SeekBar bubbleSizeSeek;
    TextView bubbleSizeText;

    SeekBar transparencySeek;
    TextView transparencyText;

    RelativeLayout borderColorLayout;
    SeekBar borderWidthSeek;
    TextView borderWidthText;
    ChatHeadCircleImage borderColorImg;

    /**
     * Decoded once in onCreate; each size change scales from this original, so repeated resizing
     * never compounds scaling loss.
     */
    Bitmap chatIconBitmap;

    private void onBackClicked(View view) {//On back btn clicked
        onBackPressed();
    }

    private void onResetClicked(View view) {//On reset btn clicked
        new AlertDialog.Builder(ChatHeadThemeActivity.this)
                .setMessage("Do you really want to reset all settings?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // These match the defaults used when each key is read in onCreate: size
                        // 50, transparency 0, border width 0, white border.
                        ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubblesize", 50);
                        ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubblealpha", 0);
                        ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubbleborder", 0);
                        ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubblebordercolor", Color.WHITE);

                        Toast.makeText(ChatHeadThemeActivity.this, "Default settings applied", Toast.LENGTH_SHORT).show();

                        // Finishing and restarting with the same intent reruns onCreate, so every
                        // seek bar, label and the preview pick up the defaults; the zero
                        // transitions hide the reload.
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);
                    }

                })
                .setNegativeButton("No", (dialog, which) -> {

                }).show();
    }

    private void onAddPreviewClicked(View view) {//on ADD PREVIEW btn clicked
        // The preview is shown only when one of the two packages is enabled in the service flags (ChatHeadPrefs.prefsName).
        // Otherwise the user just gets a toast.
        if (ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsapp", false) || ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {
            // This key ties the pending intent registered below to the preview message shown under
            // the same key.
            String bubbleKey = "dc#" + getResources().getString(R.string.app_name);
            // Registered in NotificationCache.contentIntents as an immutable intent that opens
            // ChatHeadStartActivity.
            NotificationCache.contentIntents.put(bubbleKey, PendingIntent.getActivity(this, 0, new Intent(this, ChatHeadStartActivity.class), PendingIntent.FLAG_IMMUTABLE));

            ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
            // When the static service reference is null, the pending intent is still registered
            // but no message is shown and no toast appears.
            if (chatHeadService != null) {
                Random random = new Random();
                String[] messages = {"Hey!!!", "Have a good day!", "What's up?", "Hope you are doing well.", "Hello there!", "hello", "WhatsApp chat head preview is here..", "Hi"};
                // A sample greeting is picked at random on each tap.
                String message = messages[random.nextInt(messages.length)];

                chatHeadService.showMessage(bubbleKey,new SpannableString(message), System.currentTimeMillis(), null,false);
            }

        } else {
            Toast.makeText(this, "Start service to open preview", Toast.LENGTH_SHORT).show();
        }
    }

    private void onBorderColorPicked(ColorEnvelope colorEnvelope, boolean fromUser) {//On border color picked
        // The swatch is tinted with MULTIPLY, so its drawn pixels are multiplied by the chosen
        // color, and the preview border takes the same color.
        ChatHeadPrefs.putInt(this, "settings", "bubblebordercolor", colorEnvelope.getColor());

        borderColorImg.getDrawable().setColorFilter(colorEnvelope.getColor(), PorterDuff.Mode.MULTIPLY);

        bubblePreviewImg.setBorderColor(colorEnvelope.getColor());

    }

    private void onBorderColorClicked(View view) {//on border btn clicked
        // Opens the picker at the saved border color, or white if none was stored yet.
        int selectedColor = ChatHeadPrefs.getInt(this, "settings", "bubblebordercolor", Color.WHITE);

        ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(this);

        colorPickerDialog.setTitle("Select color");
        colorPickerDialog.setPreferenceName("bubblebordercolor");

        colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> onBorderColorPicked(envelope, fromUser));

        colorPickerDialog.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());

        // No alpha slider, so only the color and its brightness are chosen here, while bubble
        // transparency has its own seek bar.
        colorPickerDialog.attachAlphaSlideBar(false);
        colorPickerDialog.attachBrightnessSlideBar(true);
        colorPickerDialog.setBottomSpace(12);

        //selected color
        colorPickerDialog.getColorPickerView().setInitialColor(selectedColor);

        colorPickerDialog.show();
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth) {
        // Scales to a square wantedWidth on both sides without filtering, so a non-square source
        // is stretched.
        return Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedWidth, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_theme);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(v -> onBackClicked(v));

        resetButton = findViewById(R.id.resetall);
        resetButton.setOnClickListener(v -> onResetClicked(v));

        addPreviewButton = findViewById(R.id.addpreview);
        addPreviewButton.setOnClickListener(v -> onAddPreviewClicked(v));

        bubblePreviewImg = findViewById(R.id.bubblepreviewimg);

        bubbleSizeSeek = findViewById(R.id.bubbles_preview_size_seek);
        bubbleSizeText = findViewById(R.id.bubbles_preview_size_text);
        bubbleSizeSeek.setMax(100);

        int bubbleSizeProgress = ChatHeadPrefs.getInt(this, "settings", "bubblesize", 50);

        chatIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.chat_icon);
        // Preview size is 40 + progress/3 with integer division before Dimens.toPixels: 50 gives
        // 56, 100 gives 73, 0 gives 40.
        bubblePreviewImg.setImageBitmap(scaleBitmap(chatIconBitmap, Dimens.toPixels(this, (40 + (bubbleSizeProgress / 3)))));

        bubbleSizeText.setText(bubbleSizeProgress + "%");
        // setProgress runs before the listener is attached, here and for the other two seek bars,
        // so restoring the saved value does not write it back.
        bubbleSizeSeek.setProgress(bubbleSizeProgress);
        bubbleSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Saved on every progress step, not only when the drag ends, since the tracking
                // callbacks are left empty.
                ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubblesize", progress);
                bubbleSizeText.setText(progress + "%");

                bubblePreviewImg.setImageBitmap(scaleBitmap(chatIconBitmap, Dimens.toPixels(ChatHeadThemeActivity.this, (40 + (progress / 3)))));

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        transparencySeek = findViewById(R.id.bubbles_trans_seek);
        transparencyText = findViewById(R.id.bubbles_trans_text);
        transparencySeek.setMax(100);

        int alphaProgress = ChatHeadPrefs.getInt(this, "settings", "bubblealpha", 0);
        // bubblealpha is stored as transparency, so opacity is its complement: 30 gives 0.7 and
        // 100 makes the preview fully invisible.
        bubblePreviewImg.setAlpha((100 - alphaProgress) / 100f);
        transparencyText.setText(alphaProgress + "%");
        transparencySeek.setProgress(alphaProgress);
        transparencySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubblealpha", progress);
                transparencyText.setText(progress + "%");

                bubblePreviewImg.setAlpha((100 - progress) / 100f);

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        borderColorLayout = findViewById(R.id.bubbles_border_colorlayout);

        borderWidthSeek = findViewById(R.id.bubbles_border_seek);
        borderWidthText = findViewById(R.id.bubbles_border_text);
        // Border width runs from 0 to 4, and the same number is shown as text and passed to
        // Dimens.toPixels.
        borderWidthSeek.setMax(4);

        int borderWidth = ChatHeadPrefs.getInt(this, "settings", "bubbleborder", 0);

        borderWidthText.setText(borderWidth + "");

        bubblePreviewImg.setBorderWidth(Dimens.toPixels(this, borderWidth));

        borderWidthSeek.setProgress(borderWidth);
        borderWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                ChatHeadPrefs.putInt(ChatHeadThemeActivity.this, "settings", "bubbleborder", progress);

                bubblePreviewImg.setBorderWidth(Dimens.toPixels(ChatHeadThemeActivity.this, progress));

                borderWidthText.setText(progress + "");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        borderColorImg = findViewById(R.id.bubbles_border_color);

        // Same default as onBorderColorClicked and the reset, so the swatch, preview and picker
        // agree when the key is unset.
        int selectedBorderColor = ChatHeadPrefs.getInt(this, "settings", "bubblebordercolor", Color.WHITE);

        borderColorImg.getDrawable().setColorFilter(selectedBorderColor, PorterDuff.Mode.MULTIPLY);

        bubblePreviewImg.setBorderColor(selectedBorderColor);

        // The whole row opens the picker, not only the swatch image.
        borderColorLayout.setOnClickListener(v -> onBorderColorClicked(v));
    }
}
