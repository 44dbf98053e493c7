package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.os.Bundle;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Position;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import java.io.Serializable;

/**
 * All heads stacked at the Store's position by a screen edge, the newest on top. The stack is
 * dragged as one and snaps to the nearer side; a tap expands it with the tapped chat selected.
 */
public class CollapsedPage extends Page {
    @Override
    public void layout() {
        Position stack = item.getStore().getStack();
        // Every head goes to the stack's place, as in a drag.
        onDrag(null, stack.x, stack.y);
    }

    @Override
    public void onClick(TreeNode node) {
        Bundle args = new Bundle();
        args.putSerializable("item", (Serializable) node.getKey());
        item.openPageAnimated(ExpandedPage.class, args, true);
    }

    @Override
    public void onDrag(TreeNode node, int x, int y) {
        for (Object child : item.getChildren()) {
            place((TreeNode) child, x, y);
        }
        item.getViewHost().requestLayout();
    }

    @Override
    public void onDrop(TreeNode node) {
        Position at = node.getPosition();
        int right = item.getSizeSpec().x - item.getSettings().getSize();
        item.getStore().setStack(new Position(at.x < right / 2 ? 0 : right, Math.max(0, at.y)));
        layout();
    }
}
