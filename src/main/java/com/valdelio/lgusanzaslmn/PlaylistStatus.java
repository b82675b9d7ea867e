/*
 * Laid out by phase after UNKNOWN: loading, expanding and saving each have an in-progress constant
 * followed by its outcomes.
 */
package com.valdelio.lgusanzaslmn;

/**
 * Status of the playlist manager. The names are stored in preferences and broadcast, so a renamed
 * constant no longer matches values already saved.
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
