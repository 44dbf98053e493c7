/*
 * Lays the heads out in a row along the top and shows the selected head's chat view in a
 * full-width window just below that row. onOpen builds the window and sets the selection from the
 * "item" argument. Each layout places the heads and moves the chat view into the window only when
 * the selection has changed. When no heads remain, layout collapses the page.
 */
package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;

import java.io.Serializable;
import java.util.List;

/**
 * The heads in a row along the top and, in this page's own window below them, the selected chat's
 * view. A tap on another head selects it; a tap on the selected one collapses.
 */
@SuppressWarnings("unchecked")
public class ExpandedPage extends Page {
    private FrameLayout window;
    /**
     * The head whose chat view is now in the window, null before the first layout.
     */
    private TreeNode shown;
    private int margin;

    @Override
    public void onOpen(ViewItem item, Bundle args) {
        super.onOpen(item, args);
        if (args != null) {
            item.setItem(args.getSerializable("item"));
        }
        margin = Dimens.toPixels(item.getContext(), 8);
        // With 56 dp heads at density 2, top is 16 + 16 + 112 = 144 pixels.
        int top = 2 * margin + item.getSettings().getSize();
        window = new FrameLayout(item.getContext());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) item.getViewHost()
                .createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.getSizeSpec().y - top, 0, top);
        // Focusable, so the chat's reply box gets the keyboard.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        window.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return window;
    }

    @Override
    public void onClose() {
        if (shown != null) {
            item.unbindView(shown, window);
        }
    }

    @Override
    public void layout() {
        // With no heads, heads.get below would fail.
        if (item.getDepth() == 0) {
            item.setExpanded(false);
            return;
        }
        List<TreeNode> heads = item.getChildren();
        int x = margin;
        for (TreeNode node : heads) {
            place(node, x, margin);
            // A 16 pixel margin and 112 pixel heads put them at x 16, 144 and 272.
            x += item.getViewHost().getViewWidth(node.getView()) + margin;
        }
        TreeNode selected = heads.get(item.getPosition());
        // Rebinding only on change leaves the chat view alone through drops and repeated layouts.
        if (selected != shown) {
            onClose();
            item.bindView(selected, window);
            shown = selected;
        }
        item.getViewHost().requestLayout();
    }

    @Override
    public void onClick(TreeNode node) {
        if (node == shown) {
            item.openPageAnimated(CollapsedPage.class, null, true);
        } else {
            item.setItem((Serializable) node.getKey());
            layout();
        }
    }

    @Override
    public void onDrag(TreeNode node, int x, int y) {
        // Only the dragged head moves, and onDrop puts it back in its slot in the row.
        place(node, x, y);
        item.getViewHost().requestLayout();
    }

    @Override
    public void onDrop(TreeNode node) {
        layout();
    }
}
