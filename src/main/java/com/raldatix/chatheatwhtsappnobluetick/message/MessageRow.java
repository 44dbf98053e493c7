package com.raldatix.chatheatwhtsappnobluetick.message;

import android.text.Spannable;
import android.view.View;

/**
 * Plain holder with public mutable fields.
 */
public class MessageRow  {

    public View anchorView;
    public Spannable text;
    public Spannable caption;
    public Long timestamp;
    public byte[] thumbnail;
    public boolean selected;

    /**
     * Stores the given array and views by reference. The boxed timestamp may be null.
     */
    public MessageRow(boolean selected, Spannable text, Spannable caption, View anchorView, Long timestamp, byte[] thumbnail) {

        this.selected = selected;
        this.text = text;
        this.caption = caption;
        this.anchorView = anchorView;
        this.timestamp = timestamp;
        this.thumbnail = thumbnail;

    }

}
