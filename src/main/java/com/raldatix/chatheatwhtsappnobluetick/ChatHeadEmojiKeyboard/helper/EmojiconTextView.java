/*
 * Text view that copies any non-empty text it is given into a SpannableStringBuilder and passes it
 * to EmojiconHandler.addEmojis with the emoji size, alignment, spacing, line limit and
 * system-default flag. Settings come from emojiconAttrIds when attributes are present, and
 * changing the emoji size pushes the current text back through setText so the spans are rebuilt.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raldatix.chatheatwhtsappnobluetick.AttrIds;

public class EmojiconTextView extends TextView
{

    private int mEmojiconSize;
    private int mTextSize;
    private int mAlignment;
    private int mEmojiconSpacing = 0;
    private int mEmojiconMaxLines = -1;
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        mTextSize = (int) getTextSize();
        // Without attrs, the emoji size follows the text size and alignment stays ALIGN_BOTTOM.
        if (attrs == null) {
            mEmojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.emojiconAttrIds);
            mEmojiconSize = (int) a.getDimension(1, getTextSize());
            // Positions: 1 is size, 0 alignment (default ALIGN_BOTTOM), 3 spacing, 2 max lines and
            // 4 the system-default flag, which keeps the field's current value when unset.
            mAlignment = a.getInt(0, DynamicDrawableSpan.ALIGN_BOTTOM);
            mEmojiconSpacing = a.getInteger(3, 0);
            mEmojiconMaxLines = a.getInteger(2, -1);
            useSystemDefault = a.getBoolean(4, useSystemDefault);
            a.recycle();
        }
        // Reprocesses text set during inflation, which went through setText before these fields
        // were read.
        setText(getText());
    }

    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        // super.setText(CharSequence) forwards to the overridden setText(CharSequence,
        // BufferType), so the spans are rebuilt at the new size.
        super.setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Null or empty text skips the builder and is passed on unchanged.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiconHandler.addEmojis(getContext(), builder, mEmojiconSize, mAlignment, mTextSize, mEmojiconSpacing, mEmojiconMaxLines, useSystemDefault);
            text = builder;
        }

        super.setText(text, type);
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // Stored only; it applies from the next setText.
        this.useSystemDefault = useSystemDefault;
    }
}
