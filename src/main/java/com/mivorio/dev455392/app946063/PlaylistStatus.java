/*
 * Names each phase that a playlist's load, expand or save can be in: in progress, done, failed or
 * cancelled, with FRESH, STALE and NOT_FOUND as load outcomes.
 */
package com.mivorio.dev455392.app946063;

/**
 * The state of a PlaylistManager's last load, expand or save. It is stored by name in the
 * manager's preferences, so a renamed constant breaks stored values.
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
