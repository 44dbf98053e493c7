package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.content.Context;

/**
 * SharedPreferences by file name and key. prefsName is the file of the service flags
 * ("com.whatsapp" and "com.whatsappbusiness") that the start screen writes and the listener reads.
 */
public class ChatHeadPrefs {
    public static final String prefsName = "chatheadservice";

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
