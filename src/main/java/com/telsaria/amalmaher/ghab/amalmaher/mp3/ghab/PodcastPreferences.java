/*
 * Keeps the player mode as a PlayerMode constant name under a single key.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Key of the player mode; the value is a PlayerMode name. */
    private static final String PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /** Returns the stored player mode, STREAM when none is stored. */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default applies only when the key is absent; a stored string that is not a
        // PlayerMode name makes valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(prefs.getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
