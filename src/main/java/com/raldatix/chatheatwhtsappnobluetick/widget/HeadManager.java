package com.raldatix.chatheatwhtsappnobluetick.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.R;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Page;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Position;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Router;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Settings;
import com.raldatix.chatheatwhtsappnobluetick.navigation.Store;
import com.raldatix.chatheatwhtsappnobluetick.navigation.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The heads, one TreeNode per key, in a LayoutHost. The children's order is their stacking order,
 * the last on top. Chat views come from the ViewBinder; changes go to the ItemListener.
 */
public class HeadManager<T extends Serializable> implements ViewItem<T> {
    private final Context context;
    private final LayoutHost host;
    private final ViewBinder<T> binder;
    private final ItemListener<T> listener;
    private final List<TreeNode<T>> children = new ArrayList<>();
    private final Settings settings;
    private final Router router;
    private final Store store;
    private final View closeTarget;
    private final int[] padding = new int[4];
    private Position size;
    private Page page;
    private T selected;

    public HeadManager(Context context, LayoutHost host, ViewBinder<T> binder, ItemListener<T> listener) {
        this.context = context;
        this.host = host;
        this.binder = binder;
        this.listener = listener;
        settings = new Settings(context);
        router = new Router(this);
        host.setListener(this);
        store = new Store(context, new Position(0, size.y / 4));
        closeTarget = LayoutInflater.from(context).inflate(R.layout.chat_head_bubble_close, null);
        openPage(CollapsedPage.class, null);
    }

    private int dp(int dp) {
        return Math.round(dp * getDisplayMetrics().density);
    }

    private TreeNode<T> find(T item) {
        for (TreeNode<T> node : children) {
            if (node.getKey().equals(item)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The head's view: its icon with the bubble theme and the unread badge; touches go to the
     * Router.
     */
    @Override
    public View createView(TreeNode<T> node, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_head_bubble, parent, false);
        ChatHeadCircleImage image = view.findViewById(R.id.chat_head_bubble_image);
        image.setImageDrawable(binder.getIcon(node.getKey()));
        node.setView(view, image, view.findViewById(R.id.chat_head_bubble_badge));
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
        view.setTag(node);
        view.setOnTouchListener(getRouter());
        settings.apply(node);
        return view;
    }

    /**
     * Shows the node's chat view (made by the ViewBinder on first use) in the content wrapper.
     */
    @Override
    public void bindView(TreeNode<T> node, ViewGroup contentWrapper) {
        if (node.getContent() == null) {
            node.setContent(binder.createView(node.getKey(), node, contentWrapper));
        }
        host.detachView(node.getContent());
        contentWrapper.addView(node.getContent());
        binder.bindView(node.getKey(), node, contentWrapper);
    }

    @Override
    public void unbindView(TreeNode<T> node, ViewGroup contentWrapper) {
        contentWrapper.removeView(node.getContent());
    }

    @Override
    public void openPage(Class<? extends Page> pageClass, Bundle bundle) {
        Page from = page;
        try {
            page = pageClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        if (from != null) {
            from.onClose();
        }
        page.onOpen(this, bundle);
        host.swapPages(from, page);
        page.layout();
        listener.onPageChanged(from, page);
    }

    /**
     * With animate set, the heads grow into their new places.
     */
    @Override
    public void openPageAnimated(Class<? extends Page> pageClass, Bundle bundle, boolean animate) {
        openPage(pageClass, bundle);
        if (animate) {
            for (TreeNode<T> node : children) {
                node.getView().setScaleX(0.5f);
                node.getView().setScaleY(0.5f);
                node.getView().animate().scaleX(1f).scaleY(1f);
            }
        }
    }

    /**
     * With remove, the item's head goes and the listener hears onItemRemoved and
     * onItemChanged(item, true); else the head comes to the top and its view is refreshed. False
     * when no head has this item.
     */
    @Override
    public boolean selectItem(T item, boolean remove) {
        TreeNode<T> node = find(item);
        if (node == null) {
            return false;
        }
        if (remove) {
            host.removeView(node.getView());
            children.remove(node);
            listener.onItemRemoved(node);
            listener.onItemChanged(item, true);
        } else {
            TreeNode<T> top = children.get(children.size() - 1);
            if (node != top) {
                host.setChildIndex(node.getView(), host.indexOfView(top.getView()));
                children.remove(node);
                children.add(node);
            }
            settings.apply(node);
            binder.updateView(item, node, null);
        }
        page.layout();
        return true;
    }

    /**
     * Index of the selected item among the children, else of the top one.
     */
    @Override
    public int getPosition() {
        TreeNode<T> node = find(selected);
        return node != null ? children.indexOf(node) : children.size() - 1;
    }

    @Override
    public void setExpanded(boolean expanded) {
        openPageAnimated(expanded ? ExpandedPage.class : CollapsedPage.class, null, true);
    }

    /**
     * The available width and height.
     */
    @Override
    public Position getSizeSpec() {
        return size;
    }

    @Override
    public void setSize(int availableWidth, int availableHeight) {
        size = new Position(availableWidth, availableHeight);
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return host.getDisplayMetrics();
    }

    @Override
    public void attachChild(TreeNode node) {
        children.add(node);
        host.addView(createView(node, null), host.createLayoutParams(settings.getSize(), settings.getSize(), 0, 0));
        listener.onItemAdded(node);
        page.layout();
    }

    /**
     * Removes every head (the listener hears onItemRemoved for each) and collapses.
     */
    @Override
    public void onDetach() {
        for (TreeNode<T> node : new ArrayList<>(children)) {
            host.removeView(node.getView());
            children.remove(node);
            listener.onItemRemoved(node);
        }
        openPage(CollapsedPage.class, null);
    }

    /**
     * Room kept inside each head's view around its image.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ItemListener getListener() {
        return listener;
    }

    /**
     * The head's x and y.
     */
    @Override
    public int[] getOffsets(TreeNode node) {
        return new int[]{node.getPosition().x, node.getPosition().y};
    }

    /**
     * Distance from x, y to the close target's centre.
     */
    @Override
    public double distanceTo(float x, float y) {
        return Math.hypot(x - size.x / 2f, y - (size.y - dp(72)));
    }

    /**
     * Shows or hides every head and the page's window.
     */
    @Override
    public void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        for (TreeNode<T> node : children) {
            node.getView().setVisibility(visibility);
        }
        if (page.getView() != null) {
            page.getView().setVisibility(visibility);
        }
    }

    /**
     * Shows the close target (64 dp, 40 dp above the bottom centre) while a head is dragged.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            host.addView(closeTarget, host.createLayoutParams(dp(64), dp(64), 0, dp(40)));
            host.setChildPosition(closeTarget, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            host.removeView(closeTarget);
        }
    }

    @Override
    public List<TreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public boolean isAncestorOf(TreeNode<T> treeNode) {
        return children.contains(treeNode);
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    /**
     * The number of heads.
     */
    @Override
    public int getDepth() {
        return children.size();
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public void setItem(T item) {
        selected = item;
    }

    @Override
    public LayoutHost getViewHost() {
        return host;
    }

    @Override
    public Store getStore() {
        return store;
    }
}
