/*
 * Requests run one at a time on the IntentService's worker thread. The outcome stays inside the
 * app through LocalBroadcastManager, as an action whose last part is the result name.
 */
package com.cyteNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from app storage, registers it with AudioCacheService under that
 * name, and reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyteNia.extra.FILENAME");
		String result = "LOADED";
		// FileNotFoundException is a subclass of IOException, so it must be caught first or
		// FILE_NOT_FOUND could never be reached. On either failure nothing is registered.
		try {
			// load wraps malformed JSON in an IOException, so a corrupt index ends as ERROR rather
			// than as FILE_NOT_FOUND.
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// MERGE_AND_DELETE falls back to false when the request did not carry it.
		Intent broadcast = new Intent("com.cyteNia.AudioCacheLoader.broadcast." + result).putExtra("com.cyteNia.extra.FILENAME", filename)
				.putExtra("com.cyteNia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cyteNia.extra.MERGE_AND_DELETE", false));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
