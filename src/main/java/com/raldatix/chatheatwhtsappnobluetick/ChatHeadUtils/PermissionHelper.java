/*
 * Asks for Android runtime permissions and hands each answer back to the callback that asked for
 * it. Callbacks are kept in a static map keyed by a request code. requestPermissions sorts the
 * permissions into granted and missing, and asks the system only for the missing ones. onResult
 * takes the matching callback out of the map when the activity passes on the system's answer.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the callback at once when every permission is granted, else asks for the missing ones and
 * runs it when the activity forwards the answer to onResult.
 */
public class PermissionHelper {
    public interface Callback {
        void onResult(boolean permitted, int requestCode, List<String> granted, List<String> denied);
    }

    /**
     * Shared by every activity using this helper, and emptied only as answers arrive.
     */
    private static final Map<Integer, Callback> pending = new HashMap<>();
    /**
     * Rises by one on each call, so the first call gets 200 and the next 201.
     */
    private static int nextRequestCode = 200;

    public static void requestPermissions(Activity activity, String[] permissions, Callback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        // A code is used up even when everything is already granted and no request is made.
        int requestCode = nextRequestCode++;
        if (denied.isEmpty()) {
            callback.onResult(true, requestCode, granted, denied);
            return;
        }
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
    }

    public static void onResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means each code is answered once, and unknown or repeated codes are
        // ignored.
        Callback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A results array shorter than the permissions counts the rest as denied, so [A, B]
            // with only [GRANTED] gives granted [A], denied [B] and permitted false.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // An interrupted request is answered with empty arrays, which grants nothing.
        callback.onResult(!granted.isEmpty() && denied.isEmpty(), requestCode, granted, denied);
    }
}
