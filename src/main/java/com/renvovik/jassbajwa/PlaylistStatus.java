package com.renvovik.jassbajwa;

/**
 * State of the playlist managers' last load, expand or save; stored by name in preferences and
 * sent by name in broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are stored and broadcast, so renaming a constant breaks saved values.
     */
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
