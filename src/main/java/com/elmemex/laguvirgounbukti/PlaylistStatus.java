/*
 * Names the steps a playlist manager goes through while loading, expanding and saving, with a
 * cancelled and an error outcome for each.
 */
package com.elmemex.laguvirgounbukti;

/**
 * The last step of a playlist manager, kept in its preferences under STATUS by name, so a
 * constant must keep its name once stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
