/*
 * Lets the user style the app's chat bubbles and the screen behind them, and shows a live preview.
 * There are eight colours: text, translated text, time and bubble fill, each for incoming and
 * outgoing bubbles. The background is either a solid colour or a photo. Every setting lives in the
 * "settings" preferences through ChatHeadPrefs. onCreate reads each setting to paint the preview,
 * and each colour picker writes the new value back and repaints at once. A gallery or camera photo
 * is decoded, shrunk, oriented and parked in the static pendingBitmap before the crop screen
 * opens. When the crop screen returns, the background is read back from the app-private
 * imageDir/profile.jpg.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.NotificationCache;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.BitmapSaver;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.PermissionHelper;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ChatHeadLayoutActivity extends AppCompatActivity {
    /**
     * Holds the result of getRotationDegrees for the picked gallery image. -1 means no transform,
     * 1 means mirror left-right, 2 means mirror top-bottom, and 90, 180 or 270 are rotation
     * angles. It is a field, so a value from an earlier pick stays if reading EXIF throws.
     */
    int imageRotation = -1;

    ImageView backButton;
    ImageView backgroundImage;
    /**
     * The eight ChatHeadCircleImage swatches show each stored colour through a MULTIPLY colour
     * filter on their drawable. The matching TextViews and bubble layouts show the same colour in
     * the preview.
     */
    ChatHeadCircleImage inputTextColorImage;
    ChatHeadCircleImage inputTranslatedColorImage;
    ChatHeadCircleImage inputTimeColorImage;
    ChatHeadCircleImage inputBackgroundColorImage;
    ChatHeadCircleImage outputTextColorImage;
    ChatHeadCircleImage outputTranslatedColorImage;
    ChatHeadCircleImage outputTimeColorImage;
    ChatHeadCircleImage outputBackgroundColorImage;
    LinearLayout outputTextLayout;
    LinearLayout inputTextLayout;
    TextView outputText;
    TextView outputTranslatedText;
    TextView outputTimeText;
    TextView inputText;
    TextView inputTranslatedText;
    TextView inputTimeText;
    /**
     * Each RelativeLayout below is the tap target that opens the colour picker for one setting.
     * The background button opens the camera, gallery or colour dialog instead.
     */
    RelativeLayout changeBackgroundButton;
    RelativeLayout inputTextColorLayout;
    RelativeLayout inputTranslatedColorLayout;
    RelativeLayout inputTimeColorLayout;
    RelativeLayout inputBackgroundColorLayout;
    RelativeLayout outputTextColorLayout;
    RelativeLayout outputTranslatedColorLayout;
    RelativeLayout outputTimeColorLayout;
    RelativeLayout outputBackgroundLayout;
    ImageView resetAllButton;
    ImageView addPreviewButton;

    /**
     * The bitmap is handed to ChatHeadCropPhotoActivity through this public static field, not
     * through the Intent. It is set just before that activity starts, and it is replaced on every
     * gallery or camera result.
     */
    public static Bitmap pendingBitmap;

    /**
     * Returns null when the resolver gives no cursor or an empty one. The DATA column may itself
     * hold null for some providers.
     */
    public String getRealPathFromUri(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not expose
        // the DATA column. That exception is not an IOException, so the IOException handler in
        // onActivityResult does not catch it.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery pick, camera shot or crop returns here. The current background and
        // the stored flag stay as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The gallery branch decides the EXIF transform first, then decodes the image, applies the
        // transform, and only then opens the crop screen. The crop screen therefore always gets
        // the final bitmap.
        if (requestCode == 2) {
            try {
                // A null path means the provider returned no cursor or no row. The image then
                // gets no EXIF-based transform.
                if (getRealPathFromUri(data.getData())!=null){
                    // getRealPathFromUri is queried twice here, once to test for null and once to
                    // read the path. Each call runs its own content resolver query.
                    imageRotation = getRotationDegrees(getRealPathFromUri(data.getData()));
                }
                else {
                    imageRotation = -1;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // loadOrientedBitmap does the downsampling and scaling. The transform chosen above is
            // applied to its output, after scaling, so the matrix works on the smaller bitmap.
            pendingBitmap = loadOrientedBitmap(data);
            // A picture that could not be decoded has nothing to turn or crop.
            if (pendingBitmap == null) {
                return;
            }
            // Codes 1 and 2 are flip markers from getRotationDegrees, not angles, so they must be
            // tested before the generic rotate. Otherwise a mirrored photo would be turned by 1 or
            // 2 degrees.
            if (imageRotation == 1) {
                pendingBitmap = flipBitmap(pendingBitmap, true, false);
            } else if (imageRotation == 2) {
                pendingBitmap = flipBitmap(pendingBitmap, false, true);
            } else {
                // -1 covers ORIENTATION_NORMAL, undefined and any orientation the switch does not
                // list, so the bitmap is left as decoded.
                if (imageRotation != -1) {
                    pendingBitmap = rotateBitmap(pendingBitmap, imageRotation);
                }
            }
            startActivityForResult(new Intent(ChatHeadLayoutActivity.this, ChatHeadCropPhotoActivity.class), 101);
        }
        if (requestCode == 10) {

            // The camera intent was told to write temp1.jpg into the public Pictures directory.
            // The loop swaps the directory File for that entry when it is listed. If no entry
            // matches, f still points at the directory.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
            for (File file : f.listFiles()) {
                if (file.getName().equals("temp1.jpg")) {
                    f = file;
                    break;
                }
            }
            try {
                pendingBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                // The photo is decoded at full size here, with no sampling, and then handed to
                // BitmapSaver.rotateUpright together with its file.
                pendingBitmap = BitmapSaver.rotateUpright(f, pendingBitmap);
                Intent cropIntent = new Intent(ChatHeadLayoutActivity.this, ChatHeadCropPhotoActivity.class);
                startActivityForResult(cropIntent, 101);
                // The temp file is deleted right after the crop screen is launched.
                // startActivityForResult does not block, so the crop screen has not run yet, but
                // the decoded bitmap is already in pendingBitmap and no longer needs the file.
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == 101) {
            // Reached only when the crop screen returns RESULT_OK. The flag is set to false so
            // that the next onCreate also shows the saved photo instead of the solid colour.
            Toast.makeText(ChatHeadLayoutActivity.this, "New background applied", Toast.LENGTH_SHORT).show();
            // The solid background colour is cleared so it does not show through transparent parts
            // of the photo.
            backgroundImage.setBackgroundColor(Color.TRANSPARENT);
            backgroundImage.setImageBitmap(loadSavedBackground());
            ChatHeadPrefs.putBoolean(ChatHeadLayoutActivity.this, "settings", "background_solid_color_set", false);
        }
    }

    /**
     * Rotates about the origin. Bitmap.createBitmap with a matrix places the result so it stays in
     * view. For 90 or 270 degrees the width and height swap, so a 1200x800 input gives an 800x1200
     * output. Filtering is on, which smooths the result.
     */
    static Bitmap rotateBitmap(Bitmap src, float degree) {

        Matrix matrix = new Matrix();

        matrix.postRotate(degree);

        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return bmp;

    }

    /**
     * A scale of -1 on an axis mirrors along that axis. horizontal mirrors left-right and vertical
     * mirrors top-bottom. createBitmap moves the mirrored image back into positive coordinates,
     * and the size stays the same.
     */
    static Bitmap flipBitmap(Bitmap src, boolean horizontal, boolean vertical) {

        Matrix matrix = new Matrix();

        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);

        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return bmp;

    }

    /**
     * Decodes the picked image scaled to the display size, then applies the angle from
     * getImageRotation. Returns null when decoding fails. Any exception during the orientation
     * step is printed, and the unrotated bitmap is returned.
     */
    @SuppressLint("NewApi")
    private Bitmap loadOrientedBitmap(Intent data) {
        Bitmap bitmap = null;
        // The full display size in pixels is the target for both sampling and scaling. For
        // example, a 1080x1920 screen gives reqWidth 1080 and reqHeight 1920.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        bitmap = scaleBitmapToFit(decodeSampledBitmap(this, data, width, height), width, height);
        if (bitmap != null) {
            try {
                // checking orientation of the image

                Uri selectedImage = data.getData();
                String filePath = getRealPathFromUri(selectedImage);
                if (filePath == null) {
                    filePath = selectedImage.getPath();
                }
                int rotate = 0;
                if (filePath != null) {
                    rotate = getImageRotation(filePath);
                }
                // The angle comes from getImageRotation, which returns 0, so this block runs only
                // if that method returns something else.
                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }
        return null;
    }

    /**
     * Returns 0 on every path, including when the ExifInterface constructor throws.
     */
    public static int getImageRotation(String filePath) {

        try {
            // The orientation tag is read but not turned into a rotation here
            ExifInterface exif = new ExifInterface(filePath);
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();

        }
        return 0;
    }

    /**
     * Reads the stream twice because the first decode uses it up. The first pass sets
     * inJustDecodeBounds, so only outWidth and outHeight are filled and no pixels are allocated.
     * The second pass opens a fresh stream and decodes with the chosen sample size. Any exception,
     * including a missing Uri or an unreadable stream, yields null. Streams left open by an
     * exception are not closed.
     */
    public static Bitmap decodeSampledBitmap(Context context, Intent data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
            BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = options.inSampleSize;
            inputStream = context.getContentResolver().openInputStream(data.getData());
            Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            if (inputStream != null) {
                inputStream.close();
            }
            return sampledBitmap;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Landscape and square images are sampled by plain integer division of the width. For example,
     * a 4000-wide image with reqWidth 1080 gives 4000/1080 = 3. Portrait images get a power of two
     * instead. The decoder rounds a non-power-of-two sample size down, so 3 acts as 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int inSampleSize = 1;

        if (options.outWidth >= options.outHeight) {
            if (options.outWidth > reqWidth) {
                inSampleSize = options.outWidth / reqWidth;
            }
        } else if (options.outHeight > options.outWidth) {

            if (options.outHeight > reqHeight) {// If image height is greater than the requested height.
                // Power of two derived from the ratio of requested height to image height.
                inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log((double) reqHeight / options.outHeight) / Math.log(0.5)));
            }
        }
        return inSampleSize;
    }

    /**
     * Caps the short side for landscape images and the width for portrait or square images,
     * keeping the aspect ratio. Images already within the limit are returned unchanged, and a null
     * input returns null.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bm, int width, int height) {
        if (bm == null) {
            return null;
        }
        if (bm.getWidth() > bm.getHeight()) {
            // The height limit is 60% of the screen height, capped at 870. A 1920 screen gives
            // 1152, so 870 applies, and a 2000x1000 image becomes 1740x870 (2000*870/1000). The
            // integer division truncates.
            int h = (int) (0.6 * height);
            if (h > 870) {
                h = 870;
            }
            if (bm.getHeight() > h) {
                bm = Bitmap.createScaledBitmap(bm, (bm.getWidth() * h) / bm.getHeight(), h, true);
            }
        } else {
            // The width limit is 85% of the screen width, capped at 870. A 1080 screen gives 918,
            // so 870 applies, and a 1000x2000 image becomes 870x1740. Square images take this
            // branch because their width is not greater than their height.
            int w = (int) (0.85 * width);
            if (w > 870) {
                w = 870;
            }
            if (bm.getWidth() > w) {
                bm = Bitmap.createScaledBitmap(bm, w, (bm.getHeight() * w) / bm.getWidth(), true);
            }
        }
        return bm;
    }

    /**
     * Maps the EXIF orientation to the codes stored in imageRotation. 90, 180 and 270 are real
     * angles, while 1 and 2 mark horizontal and vertical flips. Every other value, including
     * ORIENTATION_NORMAL, the default when the tag is absent, gives -1. The constructor's
     * IOException is passed to the caller.
     */
    public int getRotationDegrees(String path) throws IOException {
        int degree = -1;
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                degree = 1;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                degree = 2;
                break;
        }
        return degree;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_layout);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        backgroundImage = findViewById(R.id.backgroundimage);
        inputTextColorImage = findViewById(R.id.input_text_color);
        inputTranslatedColorImage = findViewById(R.id.input_translated_text_color);
        inputTimeColorImage = findViewById(R.id.input_time_text_color);
        inputBackgroundColorImage = findViewById(R.id.input_background_color);
        outputTextColorImage = findViewById(R.id.output_text_color);
        outputTranslatedColorImage = findViewById(R.id.output_translated_text_color);
        outputTimeColorImage = findViewById(R.id.output_time_text_color);
        outputBackgroundColorImage = findViewById(R.id.output_background_color);
        outputTextLayout = findViewById(R.id.outputtextlayout);
        inputTextLayout = findViewById(R.id.inputtextlayout);
        outputText = findViewById(R.id.output_txt);
        outputTranslatedText = findViewById(R.id.outputtranslated_txt);
        outputTimeText = findViewById(R.id.outputtime_txt);
        inputText = findViewById(R.id.input_txt);
        inputTranslatedText = findViewById(R.id.inputtranslated_txt);
        inputTimeText = findViewById(R.id.inputtime_txt);

        resetAllButton = findViewById(R.id.resetall);
        resetAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder resetDialogBuilder = new AlertDialog.Builder(ChatHeadLayoutActivity.this);
                // Writes the default for every setting, including the solid-colour flag, so a
                // saved photo is ignored but not deleted. It then restarts this activity with no
                // transition animation, and onCreate repaints everything from the new values. Each
                // default here must match the fallback used by the getInt calls below, or a reset
                // would look different from a fresh install.
                resetDialogBuilder.setMessage("Do you really want to reset all settings?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Background
                        ChatHeadPrefs.putBoolean(ChatHeadLayoutActivity.this, "settings", "background_solid_color_set", true);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "backgroundsolidcolor", Color.parseColor("#E5E5E5"));

                        //Input
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtextcolor", Color.WHITE);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtranslatedtextcolor", Color.WHITE);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtimetextcolor", Color.WHITE);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputbackgroundcolor", Color.parseColor("#107548"));

                        //Output
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtextcolor", Color.BLACK);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtranslatedtextcolor", Color.BLACK);
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtimetextcolor", Color.parseColor("#6C6C6C"));
                        ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputbackgroundcolor", Color.parseColor("#ffffff"));
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        changeBackgroundButton = findViewById(R.id.change_background_btn);
        // The flag defaults to true, so before any choice is made the screen shows the solid
        // colour #E5E5E5 and never tries to load profile.jpg.
        int solidColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "backgroundsolidcolor", Color.parseColor("#E5E5E5"));

        if ((ChatHeadPrefs.getBoolean(ChatHeadLayoutActivity.this, "settings", "background_solid_color_set", true))) {
            backgroundImage.setBackgroundColor(solidColor);
            backgroundImage.setImageBitmap(null);
        } else {
            // loadSavedBackground returns null if the file is missing or unreadable, which leaves
            // the image view empty.
            backgroundImage.setImageBitmap(loadSavedBackground());
        }

        changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View theView) {
                // The background dialog is built only inside the permission callback. If
                // permission is refused, nothing opens, and only a denial that lists this
                // permission leads to the explanation flow.
                PermissionHelper.requestPermissions(ChatHeadLayoutActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (permitted, requestCode, granted, denied) -> {
                    if (permitted) {
                        final Dialog backgroundDialog = new Dialog(ChatHeadLayoutActivity.this);
                        backgroundDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        backgroundDialog.setContentView(R.layout.change_background_dialog);
                        ImageView cancelDialogButton = backgroundDialog.findViewById(R.id.cancel_dialog);
                        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backgroundDialog.dismiss();
                            }
                        });

                        //CAMERA
                        ImageView takePhotoButton = backgroundDialog.findViewById(R.id.camera_btn);
                        takePhotoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backgroundDialog.dismiss();
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera is told to write to a fixed file in the public
                                // Pictures directory. The request-code-10 branch of
                                // onActivityResult looks for this same name, so the two names must
                                // match.
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp1.jpg");
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                startActivityForResult(cameraIntent, 10);
                            }
                        });

                        //GALLERY
                        ImageView selectFromGalleryButton = backgroundDialog.findViewById(R.id.gallery_btn);
                        selectFromGalleryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backgroundDialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                // Request code 2 leads to the EXIF and crop path in
                                // onActivityResult.
                                startActivityForResult(intent, 2);
                            }
                        });

                        //Color Select
                        ImageView selectColorButton = backgroundDialog.findViewById(R.id.color_btn);
                        selectColorButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backgroundDialog.dismiss();
                                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "backgroundsolidcolor", Color.parseColor("#E5E5E5"));
                                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                                colorPickerDialog.setTitle("Select color");
                                colorPickerDialog.setPreferenceName("backgroundsolidcolor");
                                // Choosing a colour stores it, clears any photo bitmap and sets
                                // the solid flag. A later onCreate then shows the colour, and
                                // profile.jpg is left on disk.
                                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "backgroundsolidcolor", envelope.getColor());
                                    backgroundImage.setImageBitmap(null);
                                    ChatHeadPrefs.putBoolean(ChatHeadLayoutActivity.this, "settings", "background_solid_color_set", true);
                                    backgroundImage.setBackgroundColor(envelope.getColor());
                                });
                                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Every picker on this screen hides the alpha slider. Stored
                                // colours therefore come from the hue wheel and brightness bar.
                                colorPickerDialog.attachAlphaSlideBar(false);
                                colorPickerDialog.attachBrightnessSlideBar(true);
                                colorPickerDialog.setBottomSpace(12);
                                // The picker starts from the stored colour, not from the library's
                                // own saved state, so it always opens at the value currently
                                // shown.
                                colorPickerDialog.getColorPickerView().setInitialColor(color);
                                colorPickerDialog.show();
                            }
                        });
                        backgroundDialog.show();
                    } else if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDeniedDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        });

        inputTextColorLayout = findViewById(R.id.input_text_colorlayout);
        int inputTextColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtextcolor", Color.WHITE);
        // Each swatch and preview pair is painted from the same stored value. A picker's ok
        // handler writes the preference first and then repaints both, so preview and storage stay
        // in step.
        inputTextColorImage.getDrawable().setColorFilter(inputTextColor, Mode.MULTIPLY);
        inputText.setTextColor(inputTextColor);

        inputTextColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtextcolor", Color.WHITE);
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("inputtextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtextcolor", envelope.getColor());
                    inputTextColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    inputText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        inputTranslatedColorLayout = findViewById(R.id.input_translated_text_colorlayout);
        int inputTranslatedTextColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtranslatedtextcolor", Color.WHITE);
        inputTranslatedColorImage.getDrawable().setColorFilter(inputTranslatedTextColor, Mode.MULTIPLY);
        inputTranslatedText.setTextColor(inputTranslatedTextColor);

        inputTranslatedColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtranslatedtextcolor", Color.WHITE);
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("inputtranslatedtextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtranslatedtextcolor", envelope.getColor());
                    inputTranslatedColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    inputTranslatedText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        inputTimeColorLayout = findViewById(R.id.input_time_text_colorlayout);
        int inputTimeColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtimetextcolor", Color.WHITE);
        inputTimeColorImage.getDrawable().setColorFilter(inputTimeColor, Mode.MULTIPLY);
        inputTimeText.setTextColor(inputTimeColor);

        inputTimeColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputtimetextcolor", Color.WHITE);
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("inputtimetextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputtimetextcolor", envelope.getColor());
                    inputTimeColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    inputTimeText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        inputBackgroundColorLayout = findViewById(R.id.input_background_colorlayout);
        int inputBackgroundColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputbackgroundcolor", Color.parseColor("#107548"));
        inputBackgroundColorImage.getDrawable().setColorFilter(inputBackgroundColor, Mode.MULTIPLY);
        // SRC_ATOP paints the colour only where the bubble drawable is already opaque. This keeps
        // the bubble's shape and rounded corners while replacing its fill.
        inputTextLayout.getBackground().setColorFilter(inputBackgroundColor, Mode.SRC_ATOP);

        inputBackgroundColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "inputbackgroundcolor", Color.parseColor("#107548"));
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("inputbackgroundcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "inputbackgroundcolor", envelope.getColor());
                    inputBackgroundColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    inputTextLayout.getBackground().setColorFilter(envelope.getColor(), Mode.SRC_ATOP);
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        outputTextColorLayout = findViewById(R.id.output_text_colorlayout);
        int outputTextColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtextcolor", Color.BLACK);
        outputTextColorImage.getDrawable().setColorFilter(outputTextColor, Mode.MULTIPLY);
        outputText.setTextColor(outputTextColor);

        outputTextColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtextcolor", Color.BLACK);
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("outputtextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtextcolor", envelope.getColor());
                    outputTextColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    outputText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        outputTranslatedColorLayout = findViewById(R.id.output_translated_text_colorlayout);
        int outputTranslatedTextColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtranslatedtextcolor", Color.BLACK);
        outputTranslatedColorImage.getDrawable().setColorFilter(outputTranslatedTextColor, Mode.MULTIPLY);
        outputTranslatedText.setTextColor(outputTranslatedTextColor);

        outputTranslatedColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtranslatedtextcolor", Color.BLACK);
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("outputtranslatedtextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtranslatedtextcolor", envelope.getColor());
                    outputTranslatedColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    outputTranslatedText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        outputTimeColorLayout = findViewById(R.id.output_time_text_colorlayout);
        int outputTimeColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtimetextcolor", Color.parseColor("#6C6C6C"));
        outputTimeColorImage.getDrawable().setColorFilter(outputTimeColor, Mode.MULTIPLY);
        outputTimeText.setTextColor(outputTimeColor);

        outputTimeColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputtimetextcolor", Color.parseColor("#6C6C6C"));
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("outputtimetextcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputtimetextcolor", envelope.getColor());
                    outputTimeColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    outputTimeText.setTextColor(envelope.getColor());
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        outputBackgroundLayout = findViewById(R.id.output_background_colorlayout);
        int outputBackgroundColor = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputbackgroundcolor", Color.parseColor("#ffffff"));
        outputBackgroundColorImage.getDrawable().setColorFilter(outputBackgroundColor, Mode.MULTIPLY);
        outputTextLayout.getBackground().setColorFilter(outputBackgroundColor, Mode.SRC_ATOP);

        outputBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = ChatHeadPrefs.getInt(ChatHeadLayoutActivity.this, "settings", "outputbackgroundcolor", Color.parseColor("#ffffff"));
                ColorPickerDialog.Builder colorPickerDialog = new ColorPickerDialog.Builder(ChatHeadLayoutActivity.this);
                colorPickerDialog.setTitle("Select color");
                colorPickerDialog.setPreferenceName("outputbackgroundcolor");
                colorPickerDialog.setPositiveButton("ok", (ColorEnvelopeListener) (envelope, fromUser) -> {
                    ChatHeadPrefs.putInt(ChatHeadLayoutActivity.this, "settings", "outputbackgroundcolor", envelope.getColor());
                    outputBackgroundColorImage.getDrawable().setColorFilter(envelope.getColor(), Mode.MULTIPLY);
                    outputTextLayout.getBackground().setColorFilter(envelope.getColor(), Mode.SRC_ATOP);
                });
                colorPickerDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                colorPickerDialog.attachAlphaSlideBar(false);
                colorPickerDialog.attachBrightnessSlideBar(true);
                colorPickerDialog.setBottomSpace(12);
                colorPickerDialog.getColorPickerView().setInitialColor(color);
                colorPickerDialog.show();
            }
        });

        addPreviewButton = findViewById(R.id.addpreview);
        addPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context context = getApplicationContext();

                // The preview is offered only when at least one of the two package flags is true
                // in ChatHeadPrefs' own preference file. Otherwise a toast asks the user to start
                // the service.
                if (ChatHeadPrefs.getBoolean(context, ChatHeadPrefs.prefsName, "com.whatsapp", false) || ChatHeadPrefs.getBoolean(getApplicationContext(), ChatHeadPrefs.prefsName, "com.whatsappbusiness", false)) {

                    // The same tag keys both the content intent stored in NotificationCache and
                    // the message passed to showMessage, so the two can be matched later.
                    String tag = "dc#" + getResources().getString(R.string.app_name);
                    Intent openIntent = new Intent(ChatHeadLayoutActivity.this, ChatHeadStartActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ChatHeadLayoutActivity.this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCache.contentIntents.put(tag, pendingIntent);
                    // If the service instance is null, nothing is shown and no message tells the
                    // user, even though the flags above were set.
                    ChatHeadService chatHeadService = ChatHeadNotificationService.chatHeadService;
                    if (chatHeadService != null) {
                        String[] msgs = new String[]{"Hey!!!", "Have a good day!", "What's up?", "Hope you are doing well.", "Hello there!", "hello", "WhatsApp chat head preview is here..", "Hi"};
                        Random random = new Random();
                        // The bound 8 equals the length of msgs. Adding or removing a message
                        // needs this number changed to match.
                        int i = random.nextInt(8);
                        SpannableString message = new SpannableString(msgs[i]);
                        chatHeadService.showMessage(tag, message, System.currentTimeMillis(), null, false);
                    }
                } else {
                    Toast.makeText(ChatHeadLayoutActivity.this, "Start service to open preview", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When the system would still show its rationale, the permission was denied but can be asked
     * for again, so a toast is enough. Otherwise a non-cancellable dialog offers the app's
     * settings page. "Later" just closes it.
     */
    public void showPermissionDeniedDialog(String permission) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(ChatHeadLayoutActivity.this, permission)) {
            Toast.makeText(ChatHeadLayoutActivity.this, "Please allow the permission", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog alert = new AlertDialog.Builder(ChatHeadLayoutActivity.this).setMessage("Please allow the permission or you can't use this application").setPositiveButton("Open settings", (dialog, i) -> openAppSettings(dialog, i)).setNegativeButton("Later", (dialog, i) -> {
            }).create();
            alert.setCancelable(false);
            alert.show();
        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 103 matches no branch in onActivityResult. Returning from settings does
        // nothing here, and the user taps the button again to retry.
        startActivityForResult(intent, 103);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads imageDir/profile.jpg from app-private storage. getDir creates the directory if needed.
     * A missing file throws FileNotFoundException, an IOException, so null is returned. A file
     * that exists but cannot be decoded also gives null, from decodeStream. The stream is closed
     * by try-with-resources.
     */
    private Bitmap loadSavedBackground() {
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // Create imageDir
            File directory = cw.getDir("imageDir", ContextWrapper.MODE_PRIVATE);
            File mypath = new File(directory, "profile.jpg");
            try (FileInputStream in = new FileInputStream(mypath)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
