/*
 * Job stages of a playlist manager; the activity parses status strings with valueOf, so the
 * constant names must match what is stored and broadcast.
 */
package com.ixlevan.usakentucky;

/**
 * Status of a playlist manager's jobs. Each manager persists the name of its latest status, so
 * callers can read it without a running service.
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
