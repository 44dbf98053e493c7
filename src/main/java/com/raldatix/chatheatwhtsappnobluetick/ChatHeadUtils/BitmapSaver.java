/*
 * Rotates a decoded camera photo so it stands upright, using the orientation tag stored in the
 * EXIF data of the file it was decoded from.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class BitmapSaver {
    /**
     * Returns the camera photo upright, turned by the EXIF orientation of its file. Null stays null.
     */
    public static Bitmap rotateUpright(File file, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return null;
        }
        // A file without the tag reads as ORIENTATION_NORMAL, so it gets no rotation.
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotations are handled, so mirrored or transposed orientations map
        // to 0 and come back unturned.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            // The same bitmap object is returned when no turn is needed.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees the sides swap, so a 400 by 300 photo comes back 300 by 400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
