/*
 * Shows a handed-over picture in a crop view and ends with RESULT_OK or RESULT_CANCELED for the
 * caller; onCreate gives the view its bitmap and wires both buttons, and saving compresses the
 * view's cropped bitmap into the app's private storage before finishing.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Started for result 101 by ChatHeadLayoutActivity, which hands over the picture in its static
 * pendingBitmap. Saving writes the framed part to imageDir/profile.jpg, the file
 * ChatHeadLayoutActivity.loadSavedBackground reads, and returns RESULT_OK. Cancel saves nothing.
 */
public class ChatHeadCropPhotoActivity extends AppCompatActivity {
    ChatHeadCropView cropView;
    ImageView saveButton;
    ImageView cancelButton;

    private void onSaveClicked(View view) {
        File directory = new ContextWrapper(getApplicationContext()).getDir("imageDir", MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");
        // Opening the stream truncates any earlier profile.jpg, and try-with-resources closes it
        // even when compress or the write throws.
        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            // Quality 100 is the highest JPEG quality, so the crop loses as little detail as the
            // format allows.
            cropView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_crop_photo);

        cropView = findViewById(R.id.crop_view);
        // pendingBitmap is static, so the caller must set it before starting this screen.
        cropView.setImageBitmap(ChatHeadLayoutActivity.pendingBitmap);

        saveButton = findViewById(R.id.crop_save_btn);
        saveButton.setOnClickListener(view -> onSaveClicked(view));
        cancelButton = findViewById(R.id.crop_cancel_btn);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }
}
