package com.galleza.mlearningx.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (and the names Color.parseColor knows) to a color int.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * selected (or pressed) state gives selectedColor, every other state normalColor.
     */
    public static ColorStateList getColorStateList(int normalColor, int selectedColor) {
        int[][] states = {
                {android.R.attr.state_selected},
                {android.R.attr.state_pressed},
                {}
        };
        int[] colors = {selectedColor, selectedColor, normalColor};
        return new ColorStateList(states, colors);
    }
}
