/*
 * Recent-emoji page: the parent constructor builds a grid from the given data, then this replaces
 * the grid's adapter with one over the RecentEmojis list. As an OnEmojiUsedListener it adds each
 * reported emoji to that list and refreshes the grid.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.widget.GridView;

import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;

public class RecentEmojiKeyboardView extends EmojiKeyboardView implements OnEmojiUsedListener {

    EmojiAdapter emojiAdapter;
    private boolean useSystemDefault = false;

    public RecentEmojiKeyboardView(Context context, Emojicon[] data, OnEmojiUsedListener usageListener, OnEmojiSelectedListener selectListener, boolean useSystemDefault) {
        super(context, data, usageListener, selectListener, useSystemDefault);

        this.useSystemDefault = useSystemDefault;

        RecentEmojis recentEmojis = RecentEmojis.getInstance(rootView.getContext());
        // The RecentEmojis instance is itself the adapter's backing list, so addRecent followed by
        // notifyDataSetChanged redraws the grid.
        emojiAdapter = new EmojiAdapter(rootView.getContext(), recentEmojis, this.useSystemDefault);
        // Only the select listener is called here, so picking from this page does not report
        // usage.
        emojiAdapter.setOnEmojiSelectedListener(new OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emojicon emoji) {
                if (RecentEmojiKeyboardView.this.selectListener != null) {
                    RecentEmojiKeyboardView.this.selectListener.onEmojiSelected(emoji);
                }
            }
        });

        GridView gridView = rootView.findViewById(R.id.Emoji_GridView);
        gridView.setAdapter(emojiAdapter);
        if (emojiAdapter != null)
            emojiAdapter.notifyDataSetChanged();

    }

    @Override
    public void onEmojiUsed(Context ctx, Emojicon emoji) {
        RecentEmojis recents = RecentEmojis.getInstance(ctx);
        recents.addRecent(emoji);
        if (emojiAdapter != null)
            emojiAdapter.notifyDataSetChanged();
    }


}
