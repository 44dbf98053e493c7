/*
 * A fixed list of emoji, built once when the class is first used, each from a Unicode code point.
 */
package com.raldatix.chatheatwhtsappnobluetick.emoji.model;

/**
 * The emoji the keyboard offers. Each one needs its drawable in EmojiconHandler.
 */
public class EmojiconData {

    /**
     * Twenty-eight entries, kept in the order written. Every code point here is above 0xFFFF, so
     * Character.toChars gives a surrogate pair and each emoji string is two chars long.
     */
    public static final Emojicon[] DATA = {
            Emojicon.fromCodePoint(0x1f600),
            Emojicon.fromCodePoint(0x1f602),
            Emojicon.fromCodePoint(0x1f603),
            Emojicon.fromCodePoint(0x1f604),
            Emojicon.fromCodePoint(0x1f609),
            Emojicon.fromCodePoint(0x1f60a),
            Emojicon.fromCodePoint(0x1f60d),
            Emojicon.fromCodePoint(0x1f618),
            Emojicon.fromCodePoint(0x1f61c),
            Emojicon.fromCodePoint(0x1f60e),
            Emojicon.fromCodePoint(0x1f914),
            Emojicon.fromCodePoint(0x1f607),
            Emojicon.fromCodePoint(0x1f60f),
            Emojicon.fromCodePoint(0x1f644),
            Emojicon.fromCodePoint(0x1f622),
            Emojicon.fromCodePoint(0x1f62d),
            Emojicon.fromCodePoint(0x1f621),
            Emojicon.fromCodePoint(0x1f631),
            Emojicon.fromCodePoint(0x1f634),
            Emojicon.fromCodePoint(0x1f637),
            Emojicon.fromCodePoint(0x1f923),
            Emojicon.fromCodePoint(0x1f44d),
            Emojicon.fromCodePoint(0x1f44e),
            Emojicon.fromCodePoint(0x1f44f),
            Emojicon.fromCodePoint(0x1f64f),
            Emojicon.fromCodePoint(0x1f44b),
            Emojicon.fromCodePoint(0x1f525),
            Emojicon.fromCodePoint(0x1f496)
    };
}
