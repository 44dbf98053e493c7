package com.raldatix.chatheatwhtsappnobluetick.message;

/**
 * Receives the new on/off state after a switch changes.
 */
public interface OnToggleListener {
    void onToggled(boolean isOn);
}
