/*
 * Saves run one at a time on the IntentService worker thread, inside a foreground service started
 * in onCreate. The map is only looked up, never loaded, so a name AudioCacheService holds nothing
 * for cannot be written. The outcome goes out as a local broadcast that carries the filename.
 */
package com.cyteNia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME to that file in app storage, in the
 * foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification of the cache's foreground file work. */
	static Notification workNotification(Context context) {
		// Uses the "audio_cache" channel id and the platform download-done icon. It has no content
		// intent or actions, so it only shows that file work is under way.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// AudioCacheUpdater uses the same notification id, so both services share one notification
		// slot.
		startForeground(R.id.audio_cache_file_notification, workNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyteNia.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		try {
			// A missing map is turned into an IOException so that it takes the same ERROR path as
			// a failed write.
			if (map == null) {
				throw new IOException("No cache index " + filename);
			}
			map.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.cyteNia.AudioCacheSaver.broadcast." + result).putExtra("com.cyteNia.extra.FILENAME", filename);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
