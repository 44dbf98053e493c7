package com.raldatix.chatheatwhtsappnobluetick.navigation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.raldatix.chatheatwhtsappnobluetick.widget.ViewItem;

import java.io.Serializable;

/**
 * Turns touches on a head (its view's tag is its TreeNode) into taps, drags and drops. A drag
 * shows the close target; a drop near it removes the head; other drops and taps go to the page.
 */
@SuppressWarnings("unchecked")
public class Router implements View.OnTouchListener {
    private final ViewItem item;
    private final int slop;
    private float downX, downY;
    private int[] start;
    private boolean dragging;

    public Router(ViewItem item) {
        this.item = item;
        slop = ViewConfiguration.get(item.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        TreeNode node = (TreeNode) view.getTag();
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                start = item.getOffsets(node);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > slop) {
                    dragging = true;
                    item.setHighlighted(true);
                }
                if (dragging) {
                    item.getPage().onDrag(node, start[0] + (int) dx, start[1] + (int) dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    item.getListener().onItemClicked(node.getKey());
                    item.getPage().onClick(node);
                    break;
                }
                item.setHighlighted(false);
                // Within 72 dp of the close target's centre counts as dropped on it.
                if (item.distanceTo(event.getRawX(), event.getRawY()) < 72 * item.getDisplayMetrics().density) {
                    item.selectItem((Serializable) node.getKey(), true);
                } else {
                    item.getPage().onDrop(node);
                }
                break;
        }
        return true;
    }
}
