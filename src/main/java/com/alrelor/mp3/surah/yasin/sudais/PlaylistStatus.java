/*
 * Names each state of a playlist's load, expand and save steps, with running, finished, failed
 * and, for load and expand, cancelled values.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * The steps a playlist manager goes through, kept in its SharedPreferences and sent with its
 * broadcasts.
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
