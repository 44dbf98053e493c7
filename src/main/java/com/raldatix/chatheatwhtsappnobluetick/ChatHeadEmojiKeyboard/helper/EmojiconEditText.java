/*
 * Edit text that hands its content to EmojiconHandler.replaceEmojis after every text change, using
 * emoji size, alignment and system-default settings read from the emojiconAttrIds attributes.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;

import androidx.appcompat.widget.AppCompatEditText;

import com.raldatix.chatheatwhtsappnobluetick.AttrIds;

public class EmojiconEditText extends AppCompatEditText {

    private int emojiconSize;
    private int textSize;
    private int alignment;
    private boolean useSystemDefault = false;

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Positions in emojiconAttrIds: 1 is the emoji size, defaulting to the text size; 0 is the
        // alignment, defaulting to ALIGN_BASELINE; 4 is the system-default flag.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.emojiconAttrIds);
        emojiconSize = (int) a.getDimension(1, getTextSize());
        alignment = a.getInt(0, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(4, false);
        a.recycle();
        textSize = (int) getTextSize();
        // Setting the text again fires onTextChanged now that the settings are read, so text given
        // in the layout is processed with them.
        setText(getText());
    }

    private void refreshEmojis() {
        EmojiconHandler.replaceEmojis(getContext(),getText(), emojiconSize, alignment, textSize, useSystemDefault);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    /**
     * Runs on every edit, so emojis are refreshed as they are typed or pasted.
     */
    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshEmojis();
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        refreshEmojis();
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // Only stored; it takes effect on the next text change or setEmojiconSize call.
        this.useSystemDefault = useSystemDefault;
    }

}
