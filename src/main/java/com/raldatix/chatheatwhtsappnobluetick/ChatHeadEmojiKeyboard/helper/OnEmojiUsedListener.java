/*
 * Callback after an emoji is picked; the Context lets receivers reach app state such as
 * RecentEmojis.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;

import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;

public interface OnEmojiUsedListener {
    public void onEmojiUsed(Context ctx, Emojicon emoji);
}
