package com.MileLix;

/**
 * The playlist manager's last status, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name: renaming a constant breaks values already saved.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
