/*
 * Reads the theme_color integer from the app's default shared preferences, and builds the share
 * fallback text from the application label, which it gets through the PackageManager.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The screens' color setting and its label, which is the share text's fallback.
 */
public final class ColorSettings {

    private static final String KEY = "theme_color";

    private ColorSettings() {
    }

    /** The stored color setting, 0 by default. */
    public static int load(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 0);
    }

    /** The label shared in place of a track: the app's name. */
    public static String getLabel(Context context, int setting) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
