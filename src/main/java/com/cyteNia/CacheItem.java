package com.cyteNia;

/**
 * What the download cache knows of one track: its state, whether its file is downloaded, and the
 * name of that file in the cache folder.
 */
class CacheItem {

	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * One instance shared by every track the cache does not know, so a change to its fields shows
	 * for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	CacheState state = CacheState.NONE;
	boolean cached;
	String fileName;
	int size;
	String tempPath;

	/** The shared item of a track the cache does not know. */
	static CacheItem empty() {
		return EMPTY;
	}
}
