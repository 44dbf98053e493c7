package com.raldatix.chatheatwhtsappnobluetick.util;

import android.content.Context;
import android.util.TypedValue;

public class Dimens {
    /**
     * dp to pixels on the context's display, rounded.
     */
    public static int toPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
