package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.raldatix.chatheatwhtsappnobluetick.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts an EmojiDrawableSpan over each known emoji in a text. The drawable of an emoji is
 * emoji_<code point in hex>, one for each entry of EmojiconData.DATA.
 */
public class EmojiconHandler {

    private static final Map<Integer, Integer> sEmojisMap = new HashMap<Integer, Integer>();

    static {
        sEmojisMap.put(0x1f600, R.drawable.emoji_1f600);
        sEmojisMap.put(0x1f602, R.drawable.emoji_1f602);
        sEmojisMap.put(0x1f603, R.drawable.emoji_1f603);
        sEmojisMap.put(0x1f604, R.drawable.emoji_1f604);
        sEmojisMap.put(0x1f609, R.drawable.emoji_1f609);
        sEmojisMap.put(0x1f60a, R.drawable.emoji_1f60a);
        sEmojisMap.put(0x1f60d, R.drawable.emoji_1f60d);
        sEmojisMap.put(0x1f618, R.drawable.emoji_1f618);
        sEmojisMap.put(0x1f61c, R.drawable.emoji_1f61c);
        sEmojisMap.put(0x1f60e, R.drawable.emoji_1f60e);
        sEmojisMap.put(0x1f914, R.drawable.emoji_1f914);
        sEmojisMap.put(0x1f607, R.drawable.emoji_1f607);
        sEmojisMap.put(0x1f60f, R.drawable.emoji_1f60f);
        sEmojisMap.put(0x1f644, R.drawable.emoji_1f644);
        sEmojisMap.put(0x1f622, R.drawable.emoji_1f622);
        sEmojisMap.put(0x1f62d, R.drawable.emoji_1f62d);
        sEmojisMap.put(0x1f621, R.drawable.emoji_1f621);
        sEmojisMap.put(0x1f631, R.drawable.emoji_1f631);
        sEmojisMap.put(0x1f634, R.drawable.emoji_1f634);
        sEmojisMap.put(0x1f637, R.drawable.emoji_1f637);
        sEmojisMap.put(0x1f923, R.drawable.emoji_1f923);
        sEmojisMap.put(0x1f44d, R.drawable.emoji_1f44d);
        sEmojisMap.put(0x1f44e, R.drawable.emoji_1f44e);
        sEmojisMap.put(0x1f44f, R.drawable.emoji_1f44f);
        sEmojisMap.put(0x1f64f, R.drawable.emoji_1f64f);
        sEmojisMap.put(0x1f44b, R.drawable.emoji_1f44b);
        sEmojisMap.put(0x1f525, R.drawable.emoji_1f525);
        sEmojisMap.put(0x1f496, R.drawable.emoji_1f496);
    }

    /**
     * Used by EmojiconTextView. Only emoji on the first maxLines lines get an image; -1 means
     * all lines. EmojiDrawableSpan has no room for spacing, so spacing is not applied.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize, int spacing, int maxLines, boolean useSystemDefault) {
        if (useSystemDefault) {
            return;
        }

        // Spans from an earlier pass are dropped so that each emoji has exactly one.
        EmojiDrawableSpan[] oldSpans = text.getSpans(0, text.length(), EmojiDrawableSpan.class);
        for (EmojiDrawableSpan span : oldSpans) {
            text.removeSpan(span);
        }

        int line = 0;
        int i = 0;
        while (i < text.length() && (maxLines < 0 || line < maxLines)) {
            int codePoint = Character.codePointAt(text, i);
            int length = Character.charCount(codePoint);
            if (codePoint == '\n') {
                line++;
            }
            Integer resId = sEmojisMap.get(codePoint);
            if (resId != null) {
                text.setSpan(new EmojiDrawableSpan(context, resId, emojiSize, alignment, textSize), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += length;
        }
    }

    /**
     * Used by EmojiconEditText on every text change: the whole text is done again.
     */
    public static void replaceEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize, boolean useSystemDefault) {
        addEmojis(context, text, emojiSize, alignment, textSize, 0, -1, useSystemDefault);
    }
}
