/*
 * Keeps one shared list of recent emoji, filled once from a comma-joined preference string;
 * addRecent moves an emoji to the front, trims the list to MAX_RECENTS and writes the whole list
 * back as the same string.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;

import java.util.ArrayList;

/**
 * The recently used emoji, most recent first. The list is saved to preferences on every change
 * and read back when the app starts again.
 */
public class RecentEmojis extends ArrayList<Emojicon> {

    private static final String PREFS_NAME = "emojicon_recents";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String SEPARATOR = ",";
    /**
     * With 40 entries already kept, a new emoji makes 41, and the one at index 40, the oldest, is
     * dropped.
     */
    private static final int MAX_RECENTS = 40;

    private static RecentEmojis sInstance;

    private final Context context;

    private RecentEmojis(Context context) {
        // The application context is kept because the singleton outlives any activity that first
        // asks for it.
        this.context = context.getApplicationContext();
        String saved = getPrefs().getString(PREF_RECENTS, "");
        if (saved.length() > 0) {
            for (String emoji : saved.split(SEPARATOR)) {
                add(new Emojicon(emoji));
            }
        }
    }

    /**
     * The context of the first call is the one kept; contexts passed later are not used.
     */
    public static RecentEmojis getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecentEmojis(context);
        }
        return sInstance;
    }

    public void addRecent(Emojicon emojicon) {
        // An emoji used before moves to the front instead of appearing twice.
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i).getEmoji().equals(emojicon.getEmoji())) {
                remove(i);
            }
        }
        add(0, emojicon);
        if (size() > MAX_RECENTS) {
            remove(MAX_RECENTS);
        }
        saveRecents();
    }

    private void saveRecents() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(get(i).getEmoji());
        }
        // apply writes in the background without blocking the caller.
        getPrefs().edit().putString(PREF_RECENTS, builder.toString()).apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
