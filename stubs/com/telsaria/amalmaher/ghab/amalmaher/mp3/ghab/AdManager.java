/*
 * Hides any given banner layout; reset does nothing.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so the banner slot stays empty and
 * hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Hides the empty banner slot. */
    public static void showAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reload without an ad network. */
    public static void reset() {
    }
}
