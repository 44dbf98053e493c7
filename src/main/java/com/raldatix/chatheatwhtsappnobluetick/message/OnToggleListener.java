package com.raldatix.chatheatwhtsappnobluetick.message;

/**
 * Told after a search filter runs: true when nothing matched, false otherwise.
 */
public interface OnToggleListener {
    void onToggled(boolean noMatches);
}
