/*
 * Plain holder for one message in a list: a direction flag, original and translated styled text,
 * an anchor view, a timestamp and image bytes; the constructor only stores them in public fields.
 */
package com.raldatix.chatheatwhtsappnobluetick.message;

import android.text.Spannable;
import android.view.View;

public class MessageRow  {

    public View anchorView;
    public Spannable text;
    public Spannable translatedText;
    public Long timestamp;
    public byte[] image;
    public boolean incoming;

    public MessageRow(boolean incoming, Spannable text, Spannable translatedText, View anchorView, Long timestamp, byte[] image) {

        this.incoming = incoming;
        this.text = text;
        this.translatedText = translatedText;
        this.anchorView = anchorView;
        this.timestamp = timestamp;
        this.image = image;

    }

}
