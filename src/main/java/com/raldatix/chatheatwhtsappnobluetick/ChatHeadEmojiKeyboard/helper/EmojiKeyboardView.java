/*
 * Builds one emoji grid page: it inflates emoji_keyboard_grid, backs its GridView with an
 * EmojiAdapter over the given emojis or the full EmojiconData set, and routes each tap first to
 * the select listener and then to the usage listener. rootView is public, and
 * RecentEmojiKeyboardView reads it to swap the grid's adapter.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.EmojiconData;

import java.util.Arrays;
import java.util.List;

public class EmojiKeyboardView {

    public View rootView;
    OnEmojiSelectedListener selectListener;
    OnEmojiUsedListener usageListener;

    Emojicon[] emojis;

    public EmojiKeyboardView(Context context, Emojicon[] data, OnEmojiUsedListener usageListener, OnEmojiSelectedListener selectListener, boolean useSystemDefault) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectListener = selectListener;
        rootView = inflater.inflate(R.layout.emoji_keyboard_grid, null);

        setUsageListener(usageListener);
        GridView gridView = rootView.findViewById(R.id.Emoji_GridView);
        // Null data selects the full EmojiconData.DATA set; otherwise the array is copied into a
        // new one, so later writes to the caller's array do not reach the grid.
        if (data == null) {
            this.emojis = EmojiconData.DATA;
        } else {
            List<Emojicon> emojis = Arrays.asList(data);
            this.emojis = emojis.toArray(new Emojicon[emojis.size()]);
        }

        // Here emojis is the field, since the local list is scoped to the else block.
        EmojiAdapter emojiAdapter = new EmojiAdapter(rootView.getContext(), emojis, useSystemDefault);
        emojiAdapter.setOnEmojiSelectedListener(new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emojicon emoji) {
                if (EmojiKeyboardView.this.selectListener != null) {
                    EmojiKeyboardView.this.selectListener.onEmojiSelected(emoji);
                }
                if (EmojiKeyboardView.this.usageListener != null)
                    EmojiKeyboardView.this.usageListener.onEmojiUsed(rootView.getContext(), emoji);
            }
        });
        gridView.setAdapter(emojiAdapter);
    }

    private void setUsageListener(OnEmojiUsedListener usageListener) {
        this.usageListener = usageListener;
    }

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emojicon emoji);
    }
}
