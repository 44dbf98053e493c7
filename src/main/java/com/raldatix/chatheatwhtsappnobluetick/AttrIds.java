/*
 * Attribute arrays passed to obtainStyledAttributes, kept in ascending order as that call expects;
 * the emoji text views read emojiconAttrIds entries by position.
 */
package com.raldatix.chatheatwhtsappnobluetick;

// Styleable attribute id arrays
public final class AttrIds {

    public static final int[] pickerAttrIds =
            {2130903230, 2130903231, 2130903232, 2130903233};

    public static final int[] emojiconAttrIds =
            {2130903407, 2130903408, 2130903409, 2130903410, 2130903411};

}
