/*
 * UNKNOWN, plus a running state and its outcomes for each job kind; saving has no cancelled
 * outcome, and loading can end fresh, stale or not found.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/**
 * State of a playlist manager job (load, expand or save). The managers store the constant's name in
 * their preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
