package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.content.Context;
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
}
