package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A round image view with a border (setBorderColor, setBorderWidth).
 */
public class ChatHeadCircleImage extends CircleImageView {
    public ChatHeadCircleImage(Context context) {
        super(context);
    }

    public ChatHeadCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour swatches tint the drawable, while CircleImageView paints from its own copy, so the
     * drawable's filter is passed on before drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null && getDrawable().getColorFilter() != getColorFilter()) {
            setColorFilter(getDrawable().getColorFilter());
        }
        super.onDraw(canvas);
    }
}
