package com.cyteNia;

/**
 * Told of each change of a cached track's state.
 */
interface StatusCallback {

	/**
	 * Called once per change. In the tests the key is the track's address.
	 */
	void onStatusChanged(String key, CacheItem.CacheState state);
}
