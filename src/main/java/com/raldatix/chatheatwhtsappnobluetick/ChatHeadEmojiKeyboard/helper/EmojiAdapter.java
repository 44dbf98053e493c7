/*
 * Adapter that fills the emoji grid: each cell is an emoji_keyboard_item view whose
 * EmojiconTextView shows one Emojicon, and a tap on it goes to the listener given through
 * setOnEmojiSelectedListener. Views are recycled through a ViewHolder kept as the view's tag, so
 * the text view lookup and the system-default flag are set once per inflated view.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiKeyboardView.OnEmojiSelectedListener;
import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;

import java.util.List;

class EmojiAdapter extends ArrayAdapter<Emojicon>
{
    /**
     * Has no default and must be set before any cell is tapped, because the click handler calls it
     * without a null check.
     */
    OnEmojiSelectedListener listener;
    private boolean useSystemDefault = false;

    public EmojiAdapter(Context context, List<Emojicon> data, boolean useSystemDefault) {
        super(context, R.layout.emoji_keyboard_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    public EmojiAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
        super(context, R.layout.emoji_keyboard_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a newly inflated view gets a holder; a recycled convertView already carries one in
        // its tag from an earlier call.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.emoji_keyboard_item, null);
            ViewHolder holder = new ViewHolder();
            holder.emojiText = convertView.findViewById(R.id.emojicon_icon);
            holder.emojiText.setUseSystemDefault(useSystemDefault);
            convertView.setTag(holder);
        }

        Emojicon emoji = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.emojiText.setText(emoji.getEmoji());
        // Rebound on every call because a recycled view may now stand for another position; the
        // item is looked up again when the tap happens.
        holder.emojiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiSelected(getItem(position));
            }
        });

        return convertView;
    }

    class ViewHolder {
        EmojiconTextView emojiText;
    }

}
