package com.raldatix.chatheatwhtsappnobluetick.emoji.model;

// SKELETON: to be written.
public class EmojiconData {
    public static final Emojicon[] DATA = new Emojicon[0];
}
