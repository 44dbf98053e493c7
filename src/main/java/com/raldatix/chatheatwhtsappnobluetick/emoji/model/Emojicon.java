package com.raldatix.chatheatwhtsappnobluetick.emoji.model;

// SKELETON: to be written.
public class Emojicon {
    public String getEmoji() {
        return null;
    }
}
