package com.almedor.be_npero;

/**
 * Status of the playlist manager, stored by name in its preferences.
 */
enum ManagerStatus {
    /**
     * Stored by name, so renaming a constant stops earlier stored values from matching it.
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
