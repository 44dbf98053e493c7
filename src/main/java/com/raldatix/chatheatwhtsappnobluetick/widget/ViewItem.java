/*
 * Contract for a view element backed by a TreeNode of Serializable items. It creates, binds and
 * unbinds views for nodes, opens Page classes with a Bundle, and tracks selection, expansion,
 * size, padding, visibility and highlighting. It also exposes its children, depth, page, router,
 * settings, store, listener and the LayoutHost that places its views.
 */
package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Position;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Router;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Settings;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Store;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import java.io.Serializable;
import java.util.List;

public interface ViewItem<T extends Serializable> {
    /**
     * Single-method completion hook; no method of this interface takes it as a parameter.
     */
    interface Callback {
        void onComplete();
    }

    View createView(TreeNode<T> node, ViewGroup parent);
    void bindView(TreeNode<T> node, ViewGroup contentWrapper);
    void unbindView(TreeNode<T> node, ViewGroup contentWrapper);
    void openPage(Class<? extends Page> pageClass, Bundle bundle);
    void openPageAnimated(Class<? extends Page> pageClass, Bundle bundle, boolean animate);
    /**
     * Takes a remove flag with the item, in the same way as ItemListener.onItemChanged, and
     * returns a boolean.
     */
    boolean selectItem(T item, boolean remove);
    int getPosition();

    /**
     * Predicate over an item and its raw TreeNode; no method of this interface takes one.
     */
    interface ItemFilter<T>{
        boolean accept(T item, TreeNode node);
    }

    void setExpanded(boolean expanded);

    Position getSizeSpec();
    void setSize(int availableWidth, int availableHeight);

    DisplayMetrics getDisplayMetrics();

    void attachChild(TreeNode node);

    void onDetach();
    void setPadding(int left, int top, int right, int bottom);
    Context getContext();
    ItemListener getListener();
    int[] getOffsets(TreeNode node);
    double distanceTo(float x, float y);
    void setVisible(boolean visible);
    void setHighlighted(boolean highlighted);

    List<TreeNode<T>> getChildren();
    Page getPage();
    boolean isAncestorOf(TreeNode<T> treeNode);

    Settings getSettings();

    int getDepth();

    Router getRouter();

    void setItem(T item);

    /**
     * Returns the LayoutHost, whose setListener accepts a ViewItem, so the two can refer to each
     * other.
     */
    LayoutHost getViewHost();

    Store getStore();
}
