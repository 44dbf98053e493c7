package com.raldatix.chatheatwhtsappnobluetick.navigation;

import android.view.View;
import android.widget.TextView;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;

/**
 * One head: its key, its view with the image and the unread badge, its chat view and its place.
 */
public class TreeNode<T> {
    private final T key;
    private View view;
    private ChatHeadCircleImage image;
    private TextView badge;
    private View content;
    private int unread;
    private Position position = new Position(0, 0);

    public TreeNode(T key) {
        this.key = key;
    }

    public T getKey() {
        return key;
    }

    public View getView() {
        return view;
    }

    public ChatHeadCircleImage getImage() {
        return image;
    }

    public void setView(View view, ChatHeadCircleImage image, TextView badge) {
        this.view = view;
        this.image = image;
        this.badge = badge;
        setUnread(unread);
    }

    /**
     * The chat's view, made once by the ViewBinder and moved into whichever page window shows it.
     */
    public View getContent() {
        return content;
    }

    public void setContent(View content) {
        this.content = content;
    }

    public int getUnread() {
        return unread;
    }

    /**
     * The badge shows the count and hides at zero. A count set before the view exists is shown
     * once setView runs.
     */
    public void setUnread(int unread) {
        this.unread = unread;
        if (badge != null) {
            badge.setText(String.valueOf(unread));
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
