package com.raldatix.chatheatwhtsappnobluetick.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys held back while chat heads are hidden, in arrival order, each once.
 */
public class MessageQueue<T> {
    private final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    public void add(T item) {
        items.remove(item);
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
