/*
 * Lists the states of the playlist manager, from unknown through loading, expanding and saving,
 * with an outcome and an error state for each step.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * Where the playlist manager stands; kept in its preferences by name.
 */
enum PlaylistStatus {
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
