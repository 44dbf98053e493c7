/*
 * Turns an item and its TreeNode into an Android view inside a parent: createView builds the view,
 * bindView and updateView fill or refresh it, and getIcon supplies a Drawable for the item.
 */
package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import java.io.Serializable;

public interface ViewBinder<T> {
    View createView(T item, TreeNode<? extends Serializable> node, ViewGroup parent);
    void bindView(T item, TreeNode<? extends Serializable> node, ViewGroup parent);
    void updateView(T item, TreeNode<? extends Serializable> node, ViewGroup parent);


    Drawable getIcon(T item);
}
