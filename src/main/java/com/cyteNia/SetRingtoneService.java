/*
 * Handles one intent at a time on the IntentService worker thread. It opens the track's bytes,
 * inserts a MediaStore audio entry flagged for the chosen sound type, copies the bytes into that
 * entry and sets it as the system default for the type. The outcome is a local broadcast:
 * RINGTONE_SET with the type and the new content address, or ERROR with the message.
 */
package com.cyteNia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, or a remote file over HTTP) into the external storage folder of
 * its sound type through MediaStore, and makes it the default ringtone, notification or alarm
 * sound.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.cyteNia.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try (InputStream in = open(item, folder)) {
			// Any type other than ringtone or notification goes to the alarms folder.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The file name is the address's last path segment, e.g. "tones/bell.mp3" gives
			// "bell.mp3", whose extension also drives the MIME guess below.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// For each of the three known types exactly one of these flags is true, which marks
			// the entry for that kind of sound.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null from insert means no entry was made; throwing sends the request down the
			// ERROR path.
			if (sound == null) {
				throw new IOException("MediaStore refused " + name);
			}
			try (OutputStream out = getContentResolver().openOutputStream(sound)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			// Reached only after the copy loop completes, so a failed copy leaves the default
			// unchanged.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result.putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "URI", sound.toString());
		} catch (IOException e) {
			// String.valueOf keeps the extra a string even when the exception has no message.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset names are relative to the folder extra when one is given, e.g. folder "tones"
			// and uri "bell.mp3" open "tones/bell.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// Any status other than 200 throws, which ends in the ERROR broadcast.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
		}
		return connection.getInputStream();
	}
}
