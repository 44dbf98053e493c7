package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds each view over other apps in its own TYPE_APPLICATION_OVERLAY window. The list order is
 * the windows' stacking order, the last on top.
 */
public class WindowHost implements LayoutHost {
    private final Context context;
    private final WindowManager windowManager;
    private final List<View> views = new ArrayList<>();

    public WindowHost(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Gives the item the screen as its available size.
     */
    @Override
    public void setListener(ViewItem listener) {
        DisplayMetrics metrics = getDisplayMetrics();
        listener.setSize(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        windowManager.addView(view, layoutParams);
        views.add(view);
    }

    /**
     * A view this host does not hold is left alone.
     */
    @Override
    public void removeView(View view) {
        if (views.remove(view)) {
            windowManager.removeView(view);
        }
    }

    /**
     * Applies every view's current layout params to its window.
     */
    @Override
    public void requestLayout() {
        for (View view : views) {
            windowManager.updateViewLayout(view, view.getLayoutParams());
        }
    }

    /**
     * Takes a view out of the view group that holds it, e.g. a chat view out of an old page window.
     */
    @Override
    public void detachView(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Sets the window's gravity, against which its x and y count.
     */
    @Override
    public void setChildPosition(View view, int gravity) {
        ((WindowManager.LayoutParams) view.getLayoutParams()).gravity = gravity;
        windowManager.updateViewLayout(view, view.getLayoutParams());
    }

    @Override
    public int indexOfView(View view) {
        return views.indexOf(view);
    }

    /**
     * Adds the view and the windows above its new index again, so they stack in list order.
     */
    @Override
    public void setChildIndex(View view, int index) {
        views.remove(view);
        views.add(index, view);
        for (View above : views.subList(index, views.size())) {
            windowManager.removeViewImmediate(above);
            windowManager.addView(above, above.getLayoutParams());
        }
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    @Override
    public int getViewWidth(View view) {
        return view.getLayoutParams().width;
    }

    /**
     * An overlay window that takes no key focus, placed at x, y from the top left.
     */
    @Override
    public ViewGroup.LayoutParams createLayoutParams(int width, int height, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        return params;
    }

    @Override
    public void swapPages(Page from, Page to) {
        if (from != null && from.getView() != null) {
            removeView(from.getView());
        }
        if (to != null && to.getView() != null) {
            addView(to.getView(), to.getView().getLayoutParams());
        }
    }
}
