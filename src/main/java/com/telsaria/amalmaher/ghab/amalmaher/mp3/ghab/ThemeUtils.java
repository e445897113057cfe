/*
 * Static helpers for reading theme values. resolveColor and the two theme getters share getColor,
 * which reads one attribute through a TypedArray and recycles it. resolveResourceId reads an
 * attribute's resource id, and obtainTheme builds a theme from a single style for the getters to
 * read.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and resources from the screen's theme and from a theme overlay.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        // Falls back to black when the attribute has no color.
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    /** The resource id a theme attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute yields the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the given style alone. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        // A new theme starts empty rather than from the context's theme, so only the given style's
        // attributes are set.
        Resources.Theme theme = context.getResources().newTheme();
        // force true: the style's values replace any values already set.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text color. */
    public static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text color, used to tint indicators, or the fallback. */
    public static int getTintColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // A one-entry array, so the attribute sits at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is released even if getColor throws.
            a.recycle();
        }
    }
}
