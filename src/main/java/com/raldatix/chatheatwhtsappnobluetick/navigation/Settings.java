package com.raldatix.chatheatwhtsappnobluetick.navigation;

import android.content.Context;
import android.graphics.Color;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadCircleImage;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadUtils.ChatHeadPrefs;
import com.raldatix.chatheatwhtsappnobluetick.util.Dimens;

/**
 * The heads' look from the bubble theme in the "settings" preferences, computed as
 * ChatHeadThemeActivity's preview does. Read on every use, so theme changes reach later heads.
 */
public class Settings {
    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    private int get(String key, int defValue) {
        return ChatHeadPrefs.getInt(context, "settings", key, defValue);
    }

    /**
     * Side of a head in pixels: 40 dp plus a third of "bubblesize" (0 to 100).
     */
    public int getSize() {
        return Dimens.toPixels(context, 40 + get("bubblesize", 50) / 3);
    }

    public void apply(TreeNode<?> node) {
        ChatHeadCircleImage image = node.getImage();
        image.setAlpha((100 - get("bubblealpha", 0)) / 100f);
        image.setBorderWidth(Dimens.toPixels(context, get("bubbleborder", 0)));
        image.setBorderColor(get("bubblebordercolor", Color.WHITE));
    }
}
