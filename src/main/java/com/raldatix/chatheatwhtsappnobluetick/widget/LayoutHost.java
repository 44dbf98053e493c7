/*
 * Abstraction over the container that holds item views: a ViewItem registers as its listener, then
 * adds, removes, detaches, reorders and positions child views through it, reads display metrics
 * and view widths, builds layout params from a size and an x/y position, and swaps one Page for
 * another.
 */
package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;

public interface LayoutHost {
    void setListener(ViewItem listener);
    void addView(View view, ViewGroup.LayoutParams layoutParams);
    void removeView(View view);
    void requestLayout();
    void detachView(View view);
    void setChildPosition(View view, int gravity);
    int indexOfView(View view);
    void setChildIndex(View view, int index);
    DisplayMetrics getDisplayMetrics();
    int getViewWidth(View view);
    ViewGroup.LayoutParams createLayoutParams(int width, int height, int x, int y);
    void swapPages(Page from, Page to);
}
