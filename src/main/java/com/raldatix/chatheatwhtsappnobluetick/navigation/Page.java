package com.raldatix.chatheatwhtsappnobluetick.navigation;

import android.os.Bundle;
import android.view.View;

import com.raldatix.chatheatwhtsappnobluetick.widget.ViewItem;

/**
 * An arrangement of the heads, opened through ViewItem.openPage. LayoutHost.swapPages adds and
 * removes the page's own window (getView), when it has one.
 */
public abstract class Page {
    protected ViewItem item;

    public void onOpen(ViewItem item, Bundle args) {
        this.item = item;
    }

    public void onClose() {
    }

    public View getView() {
        return null;
    }

    /**
     * Places every head.
     */
    public abstract void layout();

    public abstract void onClick(TreeNode node);

    /**
     * The dragged head (and whatever follows it) goes to x, y.
     */
    public abstract void onDrag(TreeNode node, int x, int y);

    /**
     * A drag ended away from the close target.
     */
    public abstract void onDrop(TreeNode node);

    /**
     * Sets a head's window to x, y; LayoutHost.requestLayout applies it.
     */
    protected void place(TreeNode node, int x, int y) {
        int size = item.getSettings().getSize();
        node.setPosition(new Position(x, y));
        node.getView().setLayoutParams(item.getViewHost().createLayoutParams(size, size, x, y));
    }
}
