/*
 * Drives AudioCacheService through bound calls (startDownload, downloadFile, cancelDownload,
 * selectCache, loadAndMerge) and through intents handed to onStartCommand. It then checks the
 * collected broadcasts, the files on disk, each item's state and the foreground notification. Each
 * test gets a freshly bound service and a temporary directory inside a JUnit folder. tearDown
 * stops the test server, forgets services and registers null under both index file names used
 * here. The last test works on an AudioCacheMap directly to check least-recently-used eviction.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The download cache's jobs, through AudioCacheService's intents and bound calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String WALK = TestSupport.HOST + "/Audio600745/walk.mp3";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Gathers every broadcast with one of these actions, from both the cache and the file
	 * downloader; TestSupport.await and find search this list.
	 */
	private final List<Intent> broadcasts = TestSupport.collect("com.cyteNia.AudioCache.broadcast.DOWNLOADING",
			"com.cyteNia.AudioCache.broadcast.DOWNLOADED", "com.cyteNia.AudioCache.broadcast.ALREADY_IN_CACHE",
			"com.cyteNia.AudioCache.broadcast.DELETED", "com.cyteNia.AudioCache.broadcast.LOADED", "com.cyteNia.AudioCache.broadcast.SAVED",
			"com.cyteNia.AudioCache.broadcast.ERROR", "com.cyteNia.FileDownloader.broadcast.PROGRESS",
			"com.cyteNia.FileDownloader.broadcast.ERROR");
	private AudioCacheService cache;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() {
		System.setProperty("java.io.tmpdir", storage.getRoot().getPath());
		// Forgetting earlier services first means the bound service is a new instance with no
		// tracked items.
		TestSupport.forgetServices();
		controller = TestSupport.bindable(AudioCacheService.class);
		cache = controller.get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServing();
		TestSupport.forgetServices();
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio600745_cache.dat", null);
	}

	/**
	 * startDownload must accept the track; the helper then waits for DOWNLOADED, so callers go on
	 * with the file in place.
	 */
	private void download(boolean autoplay, PendingIntent autoplayIntent) {
		assertTrue(cache.startDownload(WALK, false, autoplay, autoplayIntent));
		TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.DOWNLOADED");
	}

	private void send(Intent intent) {
		// Sets the intent's class to the service and delivers it as a start command with flags 0
		// and start id 1, the same id on every call.
		controller.withIntent(intent.setClass(context, AudioCacheService.class)).startCommand(0, 1);
	}

	@Test
	public void aTrackIsDownloadedIntoTheCacheAndItsAutoplayPlaysIt() throws Exception {
		// A 200,000-byte body gives the progress broadcast a total to report.
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[200_000]);
		// A 2000 ms duration lets the shadow player prepare the downloaded track once autoplay
		// starts it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = "Audio600745/playlist_0";
		// Writes Audio600745_playlist.json from the section's resource arrays; the play intent's
		// load intent names this file.
		new Playlist.PlaylistLoader(expander.fromResources(context, R.array.Audio600745_track_files, R.array.Audio600745_track_titles,
				R.array.Audio600745_track_descriptions, R.array.Audio600745_track_types).build()).write(context, "Audio600745_playlist.json");
		// Asks AudioService to play index 1 of playlist Audio600745/playlist_0, and carries a
		// pending intent that loads the playlist file written above.
		Intent play = new Intent("com.cyteNia.audio.action.PLAY", null, context, AudioService.class).putExtra("com.cyteNia.extra.TRACK_INDEX", 1)
				.putExtra("com.cyteNia.extra.PLAYLIST_ID", "Audio600745/playlist_0").putExtra("com.cyteNia.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 8, Audio600745_PlaylistManager.createLoadIntent(context, "Audio600745_playlist.json"), 0));
		cache.selectCache("audio_cache.dat");
		// Autoplay is on, with the play intent as what to send once the track is downloaded.
		assertTrue(cache.startDownload(WALK, false, true, PendingIntent.getService(context, 7, play, 0)));
		// Right after startDownload returns, the item is QUEUED and the transfer has not begun.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(WALK).state);
		assertNotNull("the download notification shows", shadowOf(cache).getLastForegroundNotification());
		TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.DOWNLOADED");
		assertNotNull(TestSupport.find(broadcasts, "com.cyteNia.AudioCache.broadcast.DOWNLOADING"));
		Intent progress = TestSupport.find(broadcasts, "com.cyteNia.FileDownloader.broadcast.PROGRESS");
		// The PROGRESS broadcast reports the whole 200,000-byte body as its total.
		assertEquals(200_000, progress.getLongExtra("com.cyteNia.extra.TOTAL_BYTES", 0));
		assertTrue(cache.isCached(WALK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(WALK).state);
		assertEquals(200_000, new File(cache.getFilePath(WALK)).length());
		// The file path looked up by URL and the cache path built from the item's fileName name
		// the same file.
		assertEquals(cache.getFilePath(WALK), cache.getCachePath(cache.getItem(WALK).fileName));
		assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());

		TestSupport.idleUntil(() -> TestSupport.running(AudioService.class) != null && TestSupport.running(AudioService.class).isPlaying());
		AudioService player = TestSupport.running(AudioService.class);
		assertEquals(WALK, player.getCurrentItem().uri);
		// isStreaming is false, so the player opened the downloaded copy rather than the URL.
		assertFalse("the downloaded copy plays", player.isStreaming());
	}

	@Test
	public void aTrackAlreadyCachedIsNotDownloadedAgain() {
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[10]);
		download(false, null);
		// Emptying the list makes the await below match only broadcasts from the second request.
		broadcasts.clear();
		assertTrue(cache.downloadFile(WALK));
		TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.ALREADY_IN_CACHE");
		// A request answered from the cache must still end the download notification.
		assertTrue("no download notification is left behind", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadIsCancelledWhileItRuns() throws Exception {
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[10], 200, 1500);
		cache.downloadFile(WALK);
		// The cancel waits for DOWNLOADING so that it lands on a transfer under way.
		TestSupport.idleUntil(() -> cache.getItem(WALK).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(WALK);
		TestSupport.idleUntil(() -> cache.getItem(WALK).state == CacheItem.CacheState.CANCELLED);
		Thread.sleep(1700);
		// After the wait and the pending work, the file must still be absent and the track
		// uncached: a cancel leaves nothing behind.
		TestSupport.idleUntil(() -> true);
		assertFalse(new File(cache.getFilePath(WALK)).exists());
		assertFalse(cache.isCached(WALK));
	}

	@Test
	public void aCachedTrackIsDeleted() {
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[10]);
		download(false, null);
		// The DELETED broadcast echoes the FROM_URI the intent carried.
		send(new Intent("com.cyteNia.AudioCache.action.DELETE").putExtra("com.cyteNia.extra.FROM_URI", WALK));
		Intent deleted = TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.DELETED");
		assertEquals(WALK, deleted.getStringExtra("com.cyteNia.extra.FROM_URI"));
		assertFalse(new File(cache.getFilePath(WALK)).exists());
		assertFalse(cache.isCached(WALK));
	}

	@Test
	public void theIndexIsSavedAndLoadedBack() {
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[10]);
		cache.selectCache("audio_cache.dat");
		// No index file has been saved yet, so selecting it ends in the ERROR broadcast, which is
		// awaited before downloading.
		TestSupport.idleUntil(() -> TestSupport.find(broadcasts, "com.cyteNia.AudioCache.broadcast.ERROR") != null);
		download(false, null);
		send(new Intent("com.cyteNia.AudioCache.action.SAVE_CACHE").putExtra("com.cyteNia.extra.FILENAME", "audio_cache.dat"));
		TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.SAVED");

		// A new service, with the named map cleared, has no record of the track until the saved
		// index is selected and loaded.
		TestSupport.forgetServices();
		AudioCacheService.registerMap("audio_cache.dat", null);
		cache = TestSupport.bindable(AudioCacheService.class).get();
		assertFalse(cache.isTracked(WALK));
		cache.selectCache("audio_cache.dat");
		TestSupport.idleUntil(() -> cache.isCached(WALK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(WALK).state);
	}

	@Test
	public void tracksCachedBeforeAnIndexIsSelectedStayInIt() {
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[10]);
		// The track is cached before any index is chosen, and selecting an index whose file is
		// missing must not drop it.
		download(false, null);
		cache.selectCache("audio_cache.dat");
		TestSupport.idleUntil(() -> TestSupport.find(broadcasts, "com.cyteNia.AudioCache.broadcast.ERROR") != null);
		assertTrue(cache.isCached(WALK));
	}

	@Test
	public void aDownloadThatFailsAfterAnotherIndexIsSelectedEnds() {
		// An empty body with status 500; the test expects the downloader's ERROR broadcast.
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[0], 500, 800);
		cache.selectCache("audio_cache.dat");
		cache.downloadFile(WALK);
		TestSupport.idleUntil(() -> cache.getItem(WALK).state == CacheItem.CacheState.DOWNLOADING);
		// The index is switched while the download runs, and its failure must still clear the
		// pending flag and end the notification.
		cache.selectCache("Audio600745_cache.dat");
		TestSupport.await(broadcasts, "com.cyteNia.FileDownloader.broadcast.ERROR");
		assertFalse(cache.isPending(WALK));
		assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anotherCacheIsMergedIntoTheSelectedOneAndDeleted() throws Exception {
		// A separate map, with the default size and a null listener, holds WALK as QUEUED and is
		// saved as Audio600745_cache.dat.
		AudioCacheMap section = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		section.setItem(WALK, 10, CacheItem.CacheState.QUEUED);
		section.save(context, "Audio600745_cache.dat");
		cache.selectCache("audio_cache.dat");
		// Merging copies WALK with its QUEUED state into the selected index, and the merged file
		// is then deleted.
		cache.loadAndMerge("Audio600745_cache.dat");
		TestSupport.idleUntil(() -> cache.isTracked(WALK));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(WALK).state);
		TestSupport.idleUntil(() -> !context.getFileStreamPath("Audio600745_cache.dat").exists());
		// The merged file no longer exists, so a second merge starts no service.
		cache.loadAndMerge("Audio600745_cache.dat");
		assertNull("a merged file is not asked for again", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aRefusedTypeOrAServerErrorEndsInError() {
		// An HTML body and a 500 reply must each end in ERROR with no file kept, and the
		// notification is gone after both.
		TestSupport.serve("/Audio600745/walk.mp3", "text/html; charset=utf-8", "<html>login</html>".getBytes());
		TestSupport.serve("/broken.mp3", "audio/mpeg", new byte[0], 500);
		for (String track : new String[] { WALK, TestSupport.HOST + "/broken.mp3" }) {
			cache.downloadFile(track);
			TestSupport.idleUntil(() -> cache.getItem(track).state == CacheItem.CacheState.ERROR);
			assertFalse(new File(cache.getFilePath(track)).exists());
		}
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aMissingIndexFileIsReported() {
		send(new Intent("com.cyteNia.AudioCache.action.LOAD_CACHE").putExtra("com.cyteNia.extra.FILENAME", "audio_cache.dat"));
		Intent error = TestSupport.await(broadcasts, "com.cyteNia.AudioCache.broadcast.ERROR");
		assertEquals("", error.getStringExtra("com.cyteNia.extra.FILE"));
	}

	@Test
	public void theLeastRecentlyUsedTrackLeavesAFullIndexWithItsFile() throws Exception {
		List<String> deleted = new java.util.ArrayList<>();
		// Capacity 2, with a listener that records each evicted key and whether deleting its file
		// succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
		// WALK gets a real file so that eviction has something to delete.
		map.setDownloaded(WALK, true);
		File copy = new File(map.getFilePath(WALK));
		copy.getParentFile().mkdirs();
		assertTrue(copy.createNewFile());
		map.setState(TestSupport.HOST + "/a.mp3", CacheItem.CacheState.QUEUED);
		map.getItem(TestSupport.HOST + "/a.mp3");
		// Adding b.mp3 makes three items, past the capacity of 2. WALK was touched before a.mp3
		// was added and read, so it is the least recently used and is evicted along with its file.
		map.setState(TestSupport.HOST + "/b.mp3", CacheItem.CacheState.QUEUED);
		assertFalse(map.isTracked(WALK));
		assertFalse(copy.exists());
		assertEquals(List.of(WALK + " deleted"), deleted);
	}
}
