/*
 * Runs one set of playlist-manager tests against each of the four sections' manager services,
 * which differ here only by the section name in their actions, broadcasts, preferences file and
 * resource names. Each test sends an intent through a ServiceController and then waits on
 * TestSupport's collected broadcasts for the outcome. The manager's current playlist is static
 * state read and set by reflection, so tearDown clears it along with the served pages and bound
 * services to keep one test's state out of the next.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The four playlist managers' jobs, each through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Of the three items only two have audio/mpeg enclosures; the tests expect a five-track
	 * playlist, the three bundled tracks plus these two, so the PDF item is left out.
	 */
	static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"" + TestSupport.HOST + "/ep1.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
			+ "<item><title>Show notes</title><enclosure url=\"" + TestSupport.HOST + "/notes.pdf\" type=\"application/pdf\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"" + TestSupport.HOST + "/ep2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row is a display name and the manager class; the name builds every action,
		// broadcast, resource and file name below.
		return Arrays.asList(new Object[][] {
				{ "Audio600745", Audio600745_PlaylistManager.class },
				{ "Audio602317", Audio602317_PlaylistManager.class },
				{ "Audio602318", Audio602318_PlaylistManager.class },
				{ "Audio602319", Audio602319_PlaylistManager.class } });
	}

	private final String section;
	private final Class<? extends Service> manager;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Collection starts in the constructor, before any test step, so a broadcast sent right after
	 * startCommand is already heard.
	 */
	private final List<Intent> broadcasts;

	public PlaylistManagerTest(String section, Class<? extends Service> manager) {
		this.section = section;
		this.manager = manager;
		broadcasts = TestSupport.collect(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_SAVED"),
				broadcast("PLAYLIST_EXPANDED"), broadcast("ERROR"));
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServing();
		TestSupport.forgetServices();
		setCurrent(null);
	}

	private String broadcast(String name) {
		return "com.cyteNia." + section + ".PlaylistManager.broadcast." + name;
	}

	private Intent request(String action) {
		return new Intent("com.cyteNia." + section + ".PlaylistManager.action." + action).setClass(context, manager);
	}

	private ServiceController<? extends Service> run(Intent intent) {
		// create runs onCreate and startCommand(0, 1) delivers the intent; the controller is
		// returned so a later command can reach the same service instance, as the cancel test does
		// with start id 2.
		ServiceController<? extends Service> controller = Robolectric.buildService(manager, intent).create();
		controller.startCommand(0, 1);
		return controller;
	}

	private int array(String name) {
		// Resolves names such as Audio602318_track_files; getIdentifier returns 0 when no such
		// array exists.
		return context.getResources().getIdentifier(section + "_track_" + name, "array", context.getPackageName());
	}

	private void setCurrent(Playlist playlist) throws Exception {
		// The four manager classes share no type here, so their static setCurrentPlaylist and
		// getCurrentPlaylist are called by reflection with a null target.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private Playlist current() throws Exception {
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	/** The section's playlist as its activity hands it to the manager before expanding. */
	private Playlist template() {
		// Only an id and an owner class are set; the tracks come later from the resource ids in
		// the EXPAND intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = section + "/playlist_0";
		expander.ownerClass = "com.cyteNia." + section;
		return expander.build();
	}

	private Playlist tracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = section + "/playlist_0";
		// Builds the bundled tracks straight from the four arrays under the same id, as a
		// reference to compare saved and loaded copies with.
		return expander.fromResources(context, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private Intent expand() {
		// The extras use the shared PlaylistManager prefix, not the section's;
		// SAVE_AFTER_EXPANDING is why the first test can wait for PLAYLIST_SAVED after an expand.
		return request("EXPAND").putExtra("com.cyteNia.PlaylistManager.extra.FILES_RES_ID", array("files"))
				.putExtra("com.cyteNia.PlaylistManager.extra.TITLES_RES_ID", array("titles"))
				.putExtra("com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra("com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"))
				.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", section + "_playlist.json")
				.putExtra("com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	}

	private Intent load(long maxAge) {
		// 86400000 ms is one day; the stale test shows a 0 age accepts a file of any age.
		return request("LOAD").putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", section + "_playlist.json")
				.putExtra("com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	private String status() {
		// The manager leaves its last outcome, such as SAVED or FRESH, under STATUS in a
		// preferences file named for the section; mode 0 is private.
		return context.getSharedPreferences("com.cyteNia." + section + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void expandPutsTheFeedsAudioItemsInItsPlaceAndSaves() throws Exception {
		TestSupport.serve("/" + section + "/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
		// Both services are made bindable, and the player instance is kept to check that it ends
		// up holding the expanded playlist.
		TestSupport.bindable(AudioCacheService.class);
		AudioService player = TestSupport.bindable(AudioService.class).get();
		player.setPlaylist(template());
		// The manager starts from the player's own playlist object, so the identity check below
		// shows the expanded result is handed back to the player.
		setCurrent(player.getPlaylist());
		run(expand());
		TestSupport.await(broadcasts, broadcast("PLAYLIST_SAVED"));
		assertNotNull(TestSupport.find(broadcasts, broadcast("PLAYLIST_EXPANDED")));
		Playlist expanded = current();
		assertSame("the player takes the expanded playlist", expanded, player.getPlaylist());
		assertEquals(section + "/playlist_0", expanded.id);
		// Three bundled tracks plus two episodes: index 2 is the live stream, and the feed's audio
		// items follow from index 3 in feed order.
		assertEquals(5, expanded.getCount());
		assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(2).type);
		assertEquals("Episode 1", expanded.getItem(3).title);
		assertEquals("The first", expanded.getItem(3).description);
		assertEquals(TestSupport.HOST + "/ep1.mp3", expanded.getItem(3).uri);
		assertEquals("Episode 2", expanded.getItem(4).title);
		assertTrue(context.getFileStreamPath(section + "_playlist.json").exists());
		assertEquals("SAVED", status());
	}

	@Test
	public void aFeedWithNoAudioItemLeavesTheOtherTracks() throws Exception {
		// The only item has a PDF enclosure, so nothing is added and the three bundled tracks
		// remain.
		TestSupport.serve("/" + section + "/feed.xml", "application/rss+xml",
				"<rss><channel><item><title>Notes</title><enclosure url=\"x.pdf\" type=\"application/pdf\"/></item></channel></rss>".getBytes());
		setCurrent(template());
		run(expand());
		TestSupport.await(broadcasts, broadcast("PLAYLIST_EXPANDED"));
		assertEquals(3, current().getCount());
	}

	@Test
	public void aFeedThatCantBeHadIsAnExpandError() throws Exception {
		// A 404 feed ends in an ERROR broadcast with status ERROR_EXPANDING and no
		// PLAYLIST_EXPANDED.
		TestSupport.serve("/" + section + "/feed.xml", "text/plain", new byte[0], 404);
		setCurrent(template());
		run(expand());
		Intent error = TestSupport.await(broadcasts, broadcast("ERROR"));
		assertEquals("ERROR_EXPANDING", error.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS"));
		assertNull(TestSupport.find(broadcasts, broadcast("PLAYLIST_EXPANDED")));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		setCurrent(tracks());
		run(request("SAVE").putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", section + "_playlist.json"));
		Intent saved = TestSupport.await(broadcasts, broadcast("PLAYLIST_SAVED"));
		assertEquals(section + "_playlist.json", saved.getStringExtra("com.cyteNia.PlaylistManager.extra.FILENAME"));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(context, section + "_playlist.json");
		// The file is read back with PlaylistLoader and compared by content through matches, since
		// it yields a new object.
		assertTrue(loader.toPlaylist(context).matches(tracks()));
	}

	@Test
	public void loadReadsASavedPlaylistBackWithinItsAge() throws Exception {
		Playlist saved = tracks();
		// Index 2 is saved with the tracks and must survive the round trip.
		saved.setCurrentIndex(2);
		new Playlist.PlaylistLoader(saved).write(context, section + "_playlist.json");
		run(load(86400000L));
		Intent loaded = TestSupport.await(broadcasts, broadcast("PLAYLIST_LOADED"));
		assertEquals(section + "/playlist_0", loaded.getStringExtra("com.cyteNia.PlaylistManager.extra.PLAYLIST_ID"));
		assertTrue(current().matches(saved));
		assertEquals(2, current().getCurrentIndex());
		assertEquals("FRESH", status());
	}

	@Test
	public void aPlaylistPastItsAgeIsStaleUnlessAnyAgeWillDo() throws Exception {
		new Playlist.PlaylistLoader(tracks()).write(context, section + "_playlist.json");
		// The 20 ms sleep makes the file older than the 10 ms limit below, so that load reports
		// STALE; the next load with 0 reads the same file.
		Thread.sleep(20);
		run(load(10));
		Intent notLoaded = TestSupport.await(broadcasts, broadcast("PLAYLIST_NOT_LOADED"));
		assertEquals("STALE", notLoaded.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS"));
		run(load(0));
		TestSupport.await(broadcasts, broadcast("PLAYLIST_LOADED"));
	}

	@Test
	public void aMissingPlaylistIsNotFound() {
		run(load(86400000L));
		Intent notLoaded = TestSupport.await(broadcasts, broadcast("PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", notLoaded.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void cancelStopsAnExpansionWhileItRuns() throws Exception {
		// The extra arguments hold the feed back so the expansion is still running when CANCEL is
		// sent 300 ms later.
		TestSupport.serve("/" + section + "/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"), 200, 1500);
		setCurrent(template());
		ServiceController<? extends Service> controller = run(expand());
		Thread.sleep(300);
		// The cancel goes to the same service instance, with start id 2.
		controller.withIntent(request("CANCEL")).startCommand(0, 2);
		Intent error = TestSupport.await(broadcasts, broadcast("ERROR"));
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS"));
		// A cancelled expansion leaves the current playlist with no tracks.
		assertFalse(current().getCount() > 0);
	}
}
