/*
 * Lists the states a playlist load, save or expansion can report, with separate cancelled states
 * for loading and expanding.
 */
package com.daldavan.thomasarya.relademicinta;

/**
 * State of the playlist manager's last operation, persisted so it can be queried at any time.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
