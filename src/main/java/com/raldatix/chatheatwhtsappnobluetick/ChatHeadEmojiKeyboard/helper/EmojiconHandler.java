package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.text.Spannable;

// SKELETON: to be written.
public class EmojiconHandler {
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize, int spacing, int maxLines, boolean useSystemDefault) {
    }

    public static void replaceEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize, boolean useSystemDefault) {
    }
}
