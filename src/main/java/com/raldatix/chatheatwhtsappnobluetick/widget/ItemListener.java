/*
 * Callback set for item events on a tree of TreeNode items: a change carries the item and a remove
 * flag, additions and removals pass the TreeNode, clicks pass the item, and page switches pass
 * both pages.
 */
package com.raldatix.chatheatwhtsappnobluetick.widget;

import java.io.Serializable;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

public interface ItemListener<T> {
    void onItemChanged(T item, boolean remove);
    <T extends Serializable> void onItemAdded(TreeNode<T> treeNode);
    <T extends Serializable> void onItemRemoved(TreeNode treeNode);
    void onItemClicked(T item);
    void onPageChanged(Page fromPage, Page toPage);
}
