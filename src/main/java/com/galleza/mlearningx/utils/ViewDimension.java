/*
 * Computes one scale factor from the display metrics and uses it to turn design units into pixel
 * sizes, text sizes and padding. Every static helper goes through i(), so the factor is fixed at
 * first use and shared. Because the factor uses the shorter display side, it is the same in
 * portrait and in landscape.
 */
package com.galleza.mlearningx.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galleza.mlearningx.App;

/**
 * Scales design units to pixels. The screens are designed for a 720-unit-wide portrait screen, so
 * one unit is (short side of the display in px) / 720.
 */
public final class ViewDimension {

    private static final float DESIGN_WIDTH = 720f;

    /**
     * These sizes are in design units, not pixels.
     */
    public static final float SIZE_LIST_ITEM_HEIGHT = 100f;
    public static final float SIZE_CONTENT_TITLE = 32f;
    public static final float SIZE_CONTENT_TEXT = 28f;
    public static final float SIZE_CONTENT_DESCRIPTION = 24f;
    public static final float SIZE_BUTTON_TITLE = 30f;
    public static final float SIZE_BUTTON = 72f;
    public static final float SIZE_BUTTON_SMALL = 56f;

    private static ViewDimension instance;

    private final float scale;

    private ViewDimension() {
        DisplayMetrics metrics = App.i().getResources().getDisplayMetrics();
        // Example: a 1080x1920 display gives min(1080, 1920) / 720 = 1.5 pixels per unit, whatever
        // the orientation.
        scale = Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH;
    }

    public static ViewDimension i() {
        // Created on the first call and kept for the life of the process, so a later change of
        // display metrics is not picked up.
        if (instance == null) {
            instance = new ViewDimension();
        }
        return instance;
    }

    public int getScaledPxInt(float units) {
        // Rounded to the nearest pixel: 28 units at scale 1.5 gives 42 px.
        return Math.round(units * scale);
    }

    /**
     * Width and height in design units; negative values are LayoutParams constants (MATCH_PARENT,
     * WRAP_CONTENT) and are kept.
     */
    public static void setSize(View view, float width, float height) {
        ViewGroup.LayoutParams params = layoutParams(view);
        params.width = toPx(width);
        params.height = toPx(height);
        view.setLayoutParams(params);
    }

    public static void setHeight(View view, float height) {
        ViewGroup.LayoutParams params = layoutParams(view);
        params.height = toPx(height);
        view.setLayoutParams(params);
    }

    public static void setTextStyle(TextView view, float size) {
        // The size is given in raw pixels, so the system font-size setting is not applied on top.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, i().getScaledPxInt(size));
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        ViewDimension d = i();
        view.setPadding(d.getScaledPxInt(left), d.getScaledPxInt(top), d.getScaledPxInt(right), d.getScaledPxInt(bottom));
    }

    private static int toPx(float units) {
        // Example: MATCH_PARENT (-1) stays -1, while 100 units at scale 1.5 becomes 150 px. Any
        // other negative value also passes through unscaled.
        return units < 0 ? (int) units : i().getScaledPxInt(units);
    }

    private static ViewGroup.LayoutParams layoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without LayoutParams gets a new WRAP_CONTENT pair, so a dimension that setHeight
        // leaves unset stays wrap content.
        return params != null ? params
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
