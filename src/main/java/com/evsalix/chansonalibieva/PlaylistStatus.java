/*
 * Statuses for the loading, expanding and saving jobs, each with its running, finished, failed and
 * cancelled states; UNKNOWN fits none.
 */
package com.evsalix.chansonalibieva;

/**
 * What the playlist manager is doing, or how its last job ended.
 */
enum PlaylistStatus
{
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
