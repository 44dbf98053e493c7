package com.raldatix.chatheatwhtsappnobluetick.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;

/**
 * The collapsed stack's position, saved in SharedPreferences on every change. With
 * "rememberlastposition" on, a new Store starts at the saved position, else at start.
 */
public class Store {
    private final SharedPreferences prefs;
    private Position stack;

    public Store(Context context, Position start) {
        prefs = context.getSharedPreferences("chatheadstore", Context.MODE_PRIVATE);
        stack = ChatHeadPrefs.getBoolean(context, "settings", "rememberlastposition", false)
                ? new Position(prefs.getInt("stackx", start.x), prefs.getInt("stacky", start.y)) : start;
    }

    public Position getStack() {
        return stack;
    }

    public void setStack(Position stack) {
        this.stack = stack;
        prefs.edit().putInt("stackx", stack.x).putInt("stacky", stack.y).apply();
    }
}
