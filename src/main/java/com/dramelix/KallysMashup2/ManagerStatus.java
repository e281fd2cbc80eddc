package com.dramelix.KallysMashup2;

/**
 * What the playlist manager did last. The names are stored in preferences, so renaming a
 * constant breaks stored values.
 */
public enum ManagerStatus {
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
