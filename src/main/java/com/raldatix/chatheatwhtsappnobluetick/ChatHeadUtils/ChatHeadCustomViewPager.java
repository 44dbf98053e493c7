/*
 * A ViewPager that holds at most one page-change listener, because setting one first clears every
 * listener added before.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The tutorial's pager; setOnPageChangeListener takes the one listener it reports to.
 */
public class ChatHeadCustomViewPager extends ViewPager {
    public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ChatHeadCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        // Clearing first makes a second call replace the listener, so events are not reported
        // twice.
        clearOnPageChangeListeners();
        addOnPageChangeListener(listener);
    }
}
