package com.cyteNia;

/**
 * The steps a playlist manager goes through, kept in its preferences and sent with its broadcasts.
 */
enum PlaylistStatus {
	/**
	 * Loading and expanding each end in a result, an error or a cancel; saving ends in saved or an
	 * error.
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
