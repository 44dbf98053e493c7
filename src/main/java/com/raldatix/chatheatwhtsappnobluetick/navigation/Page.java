package com.raldatix.chatheatwhtsappnobluetick.navigation;

// SKELETON: to be written.
public abstract class Page {
}
