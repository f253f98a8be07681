/*
 * Unlike the saver, this service falls back to storage when AudioCacheService has no map under the
 * name. When there is no file either, it starts an empty index of the default size. Whichever map
 * it ends with is saved back under the same name.
 */
package com.cyteNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, which is not the service's
 * current one, saves that index, and reports SAVED (echoing AUTOPLAY and AUTOPLAY_INTENT) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.workNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyteNia.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyteNia.extra.KEY");
		// putExtras copies every extra of the request, so anything the caller added, AUTOPLAY and
		// AUTOPLAY_INTENT among them, reaches the receiver unchanged.
		Intent broadcast = new Intent("com.cyteNia.AudioCacheUpdater.broadcast.SAVED").putExtras(intent.getExtras());
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// For a new key, both calls create the entry. In a full map that drops the least
			// recently used entry and deletes its file if it was downloaded.
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			// The error broadcast is built fresh with only KEY, so the request's other extras are
			// not echoed.
			broadcast = new Intent("com.cyteNia.AudioCacheUpdater.broadcast.ERROR").putExtra("com.cyteNia.extra.KEY", key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
