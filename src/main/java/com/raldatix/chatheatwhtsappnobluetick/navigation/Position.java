package com.raldatix.chatheatwhtsappnobluetick.navigation;

/**
 * A point or a size in pixels: a head's or the collapsed stack's place, or the available area.
 */
public class Position {
    public final int x;
    public final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
