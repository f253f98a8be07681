/*
 * Checks that starting SetRingtoneService with an audio item and a ringtone type copies the track
 * into the media store and makes it the default sound of that type. On success it should send a
 * RINGTONE_SET broadcast carrying the type and URI, and on a failed copy an ERROR broadcast. Each
 * test starts the service through set() and then waits in TestSupport.await, which idles the main
 * looper until the broadcast arrives. tearDown stops the local HTTP server so a later test can
 * open the port again.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The receiver is registered when the test object is built, so this list holds every broadcast
	 * of either action sent during the test.
	 */
	private final List<Intent> broadcasts = TestSupport.collect("com.cyteNia.SetRingtoneService.RINGTONE_SET",
			"com.cyteNia.SetRingtoneService.ERROR");

	@After
	public void tearDown() {
		TestSupport.stopServing();
	}

	private void set(AudioItem item, int type) {
		// The folder extra is put as an explicit null String.
		Intent intent = new Intent(context, SetRingtoneService.class).putExtra("com.cyteNia.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.cyteNia.SetRingtoneService.AUDIO_FOLDER", (String) null)
				.putExtra("com.cyteNia.SetRingtoneService.RINGTONE_TYPE", type);
		// Robolectric runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Counts bytes one read at a time until end of stream; a body of {1, 2, 3} gives 3.
	 */
	private long size(Uri sound) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(sound)) {
			long size = 0;
			while (in.read() >= 0) {
				size++;
			}
			return size;
		}
	}

	@Test
	public void anAssetBecomesEachDefaultSound() throws IOException {
		// folders[i] is the relative path expected for types[i].
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			// Without clearing, await would at once find the RINGTONE_SET broadcast from the
			// previous iteration.
			broadcasts.clear();
			set(new AudioItem("Chime", "", "chime.wav", AudioItem.TrackType.ASSET), types[i]);
			Intent set = TestSupport.await(broadcasts, "com.cyteNia.SetRingtoneService.RINGTONE_SET");
			// The -1 default makes a missing type extra fail the check.
			assertEquals(types[i], set.getIntExtra("com.cyteNia.SetRingtoneService.RINGTONE_TYPE", -1));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertEquals(set.getStringExtra("com.cyteNia.SetRingtoneService.URI"), sound.toString());
			// The copied asset must keep its full byte length.
			assertEquals(8044, size(sound));
			try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
				row.moveToFirst();
				// The media store row must sit in the folder that matches the sound's type.
				assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			}
		}
	}

	@Test
	public void aRemoteFileIsCopiedOverHttp() throws IOException {
		// The alarm default must read back exactly these three bytes.
		TestSupport.serve("/walk.mp3", "audio/mpeg", new byte[] { 1, 2, 3 });
		set(new AudioItem("Walk", "", TestSupport.HOST + "/walk.mp3", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
		TestSupport.await(broadcasts, "com.cyteNia.SetRingtoneService.RINGTONE_SET");
		assertEquals(3, size(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void aTrackThatCantBeCopiedIsAnError() {
		// A 404 with an empty body is sent with no body length, so the download fails.
		TestSupport.serve("/gone.mp3", "text/plain", new byte[0], 404);
		set(new AudioItem("Gone", "", TestSupport.HOST + "/gone.mp3", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
		TestSupport.await(broadcasts, "com.cyteNia.SetRingtoneService.ERROR");
		// On failure no success broadcast is sent and the ringtone default stays unset.
		assertNull(TestSupport.find(broadcasts, "com.cyteNia.SetRingtoneService.RINGTONE_SET"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
