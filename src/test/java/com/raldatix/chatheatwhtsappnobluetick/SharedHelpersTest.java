/*
 * Robolectric tests that run whole flows across screens, services and the message store. A tap on
 * the start screen's toggle must let the notification listener store an incoming message. The
 * background button must wait for the storage permission before it shows its dialog. Photos picked
 * for the background must reach the crop step turned upright, or not reach it at all. Each test
 * builds real activities and services through Robolectric and checks the results through shadows,
 * ChatDatabase or the activity's static pendingBitmap.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadNotificationService;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadService.ChatHeadService;
import com.raldatix.chatheatwhtsappnobluetick.database.ChatDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The shared helpers as the screens and the listener join them.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    /**
     * The application Robolectric creates for the running test; its package manager, secure
     * settings and shadow hold the packages, access and service bindings each test sets up.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void toggleWrittenOnTheStartScreenIsReadByTheListener() {
        // Registers a package under the messaging app's name, so the install check passes when the
        // toggle is tapped.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Overlay permission and listener access are granted before the start screen is built, so
        // the single tap below passes every check and stores the toggle's flag.
        ShadowSettings.setCanDrawOverlays(true);
        // Listener access is recorded the way the system records it: the flattened component name
        // of ChatHeadNotificationService in the enabled-listeners secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, ChatHeadNotificationService.class).flattenToString());
        ChatHeadStartActivity start = Robolectric.buildActivity(ChatHeadStartActivity.class).setup().get();
        start.findViewById(R.id.whatsapponoff).performClick();

        // The service's binder is registered with the shadow application, so any bindService call
        // for this component is answered with this instance's binder.
        ChatHeadService heads = Robolectric.buildService(ChatHeadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatHeadService.class), heads.onBind(null));
        ChatHeadNotificationService listener = Robolectric.buildService(ChatHeadNotificationService.class).create().get();
        // A notification from the package whose toggle is on; the test expects its text to be
        // filed under its title and the app's label.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "msgs").setContentTitle("Dana").setContentText("See you");
        // The package is given as both the posting package and the op package; tag and group key
        // are null, and uid and pid are zero.
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, builder.build(),
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // The message is read straight from the database, so the check covers the stored flag, the
        // listener's filtering and the insert; column 0 holds the message text.
        try (Cursor cursor = new ChatDatabase(app).getMessages("Dana", "WhatsApp")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("See you", cursor.getString(0));
        }
    }

    @Test
    public void backgroundDialogWaitsForThePermissionAnswer() {
        // The first tap asks for the storage write permission instead of opening the dialog.
        ChatHeadLayoutActivity activity = Robolectric.buildActivity(ChatHeadLayoutActivity.class).setup().get();
        activity.findViewById(R.id.change_background_btn).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is kept so the answer below matches this request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A second tap while the request is pending is answered at once with nothing, which grants nothing.
        activity.findViewById(R.id.change_background_btn).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Only a granted answer opens the background dialog.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The three buttons are shown at their size.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper first lets the dialog lay out; before that its views have no
        // width.
        ImageView color = dialog.findViewById(R.id.color_btn);
        assertEquals(color.getDrawable().getIntrinsicWidth(), color.getWidth());
    }

    // A 40x20 JPEG whose EXIF says to turn it 90 degrees.
    private static File turnedPhoto(File photo) throws Exception {
        // Creates any missing folders, then writes a blank bitmap, 40 wide and 20 high, as a JPEG
        // at quality 90.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the file in place while the pixels stay 40x20, so
        // only code that reads EXIF will swap the sides.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return photo;
    }

    @Test
    public void cameraPhotoIsTurnedUprightForCropping() throws Exception {
        // The test expects the camera handler to read exactly this file, temp1.jpg in the public
        // pictures folder.
        turnedPhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp1.jpg"));
        ChatHeadLayoutActivity activity = Robolectric.buildActivity(ChatHeadLayoutActivity.class).setup().get();
        // Request code 10 with RESULT_OK and no data intent is the camera path, so the photo comes
        // from the file and not from the intent.
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        // Turned by 90 degrees, the 40x20 picture becomes 20 wide and 40 high.
        assertEquals(20, ChatHeadLayoutActivity.pendingBitmap.getWidth());
        assertEquals(40, ChatHeadLayoutActivity.pendingBitmap.getHeight());
    }

    // A gallery whose items name their file but whose pictures can't be opened.
    public static class UnreadableGallery extends ContentProvider {
        /**
         * Only query does any work: it builds a MatrixCursor with whatever columns were asked for
         * and adds one row holding the URI's path. A caller must ask for exactly one column,
         * because MatrixCursor rejects a row whose length differs from its column count.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        /**
         * The remaining operations do nothing, and exist only because ContentProvider declares
         * them abstract.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void turnedGalleryPictureThatCannotBeReadOpensNoCrop() throws Exception {
        // The photo sits in the app's cache with a 90-degree EXIF turn, so the gallery path has
        // both a file to find and a rotation to apply.
        File photo = turnedPhoto(new File(app.getCacheDir(), "turned.jpg"));
        Robolectric.setupContentProvider(UnreadableGallery.class, "gallery");
        ChatHeadLayoutActivity activity = Robolectric.buildActivity(ChatHeadLayoutActivity.class).setup().get();
        // Request code 2 is the gallery path; the URI's path equals the photo's file path, which
        // the provider returns as its single row value.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + photo.getPath())));
        // When the picture can't be opened, no crop screen is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
