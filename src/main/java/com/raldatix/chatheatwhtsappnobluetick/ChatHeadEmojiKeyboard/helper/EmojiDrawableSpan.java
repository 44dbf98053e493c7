/*
 * Span that draws one emoji drawable resource in place of text, scaled to a given height and
 * centred in a box maxHeight tall. getDrawable loads and sizes the resource once, and draw gets it
 * through a weak-reference cache and shifts the canvas to place it.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiDrawableSpan extends DynamicDrawableSpan {
    private final Context context;
    private final int resId;
    private final int size;
    private final int maxHeight;
    private int width,height,verticalOffset;
    private Drawable drawable;
    private WeakReference<Drawable> drawableRef;

    public EmojiDrawableSpan(Context context, int resource, int size, int align, int maxHeight) {
        super(align);
        this.context = context;
        this.resId = resource;
        this.size = size;
        this.height = size;
        this.width = size;
        this.maxHeight = maxHeight;
    }

    /**
     * Get the cached drawable or load it and cache.
     */
    private Drawable getCachedDrawable() {

        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        // Falls back to getDrawable when nothing is cached yet or the reference was cleared.
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<Drawable>(d);
        }

        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x, int top, int y, int bottom, Paint paint) {

        Drawable b = getCachedDrawable();
        canvas.save();

        // By default the drawable's bottom edge is lined up with the line's bottom.
        int transY = bottom - b.getBounds().bottom;

        if (mVerticalAlignment == DynamicDrawableSpan.ALIGN_BASELINE) {
            // Centres the bounds height in the line: top 0, bottom 40 and a 20-pixel drawable give
            // dif 10; verticalOffset is taken off because the bounds already start that far down.
            int dif = (bottom-top)/2 - (b.getBounds().bottom-b.getBounds().top)/2;
            transY = top + dif - verticalOffset;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();

    }

    @Override
    public Drawable getDrawable() {

        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resId);
                height=size;
                // Keeps the aspect ratio, multiplying before dividing: size 48 with a 72x64
                // intrinsic size gives width 54.
                width=size*drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight();
                // Centres within maxHeight: a maxHeight of 60 and a height of 48 give offset 6, so
                // the bounds run from 6 to 54.
                verticalOffset = (maxHeight-height)/2;
                drawable.setBounds(0, verticalOffset, width, height+verticalOffset);
            } catch (Exception e) {
            }
        }
        return drawable;
    }
}
