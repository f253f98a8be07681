package com.cyteNia;

import java.io.File;

/**
 * Where the download cache keeps its files, and what it may do.
 */
final class CacheSettings {

	private CacheSettings() {
	}

	/** A folder in the app's cache directory, which Android names in java.io.tmpdir. */
	static File getCacheDir() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache");
	}

	/** The cache folder is there or can be made. */
	static boolean isCacheAvailable() {
		File dir = getCacheDir();
		// isDirectory comes first because mkdirs returns false when the folder already exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Tracks may be downloaded and deleted while the cache's storage is usable. */
	static boolean isAllowed() {
		return isCacheAvailable();
	}

	/** Downloads left queued are queued again. */
	static boolean isResumeQueuedEnabled() {
		return true;
	}
}
