package com.mivorio.dev868107.app1064654;

/**
 * What a PlaylistManager last did with its playlist. The managers keep it in shared preferences
 * under its name(), so the constants must keep their spelling.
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
