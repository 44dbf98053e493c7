package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;

import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;

import java.util.ArrayList;

// SKELETON: to be written.
public class RecentEmojis extends ArrayList<Emojicon> {
    public static RecentEmojis getInstance(Context context) {
        return new RecentEmojis();
    }

    public void addRecent(Emojicon emojicon) {
    }
}
