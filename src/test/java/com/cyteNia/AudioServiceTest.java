/*
 * Drives AudioService with its own intents over a three-track playlist: one asset and two remote
 * URLs. Tests check playback state, the order of STATE_CHANGED broadcasts and the data sources
 * handed to the shadow player. The media info provider records each source prepared and gives
 * every track 2000 ms. send delivers each intent with a new start id and then idles the main
 * looper, so state and broadcasts are settled before any assertion. A bindable AudioCacheService
 * is set up before the player is created; tearDown destroys the player and forgets services.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's jobs, through its own intents, with the shadow player playing 2-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private ServiceController<AudioService> controller;
	private AudioService service;
	private List<Intent> broadcasts;
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * Raised before each start command, so every intent gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Each source the player prepares is added to played, so tests can count preparations and
		// see which URL was opened.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		broadcasts = TestSupport.collect("com.cyteNia.broadcast.STATE_CHANGED", "com.cyteNia.broadcast.TRACK_CHANGED",
				"com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.cyteNia.broadcast.ERROR");
		TestSupport.bindable(AudioCacheService.class);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio600745/playlist_0", "Tracks");
		expander.ownerClass = Audio600745.class.getName();
		// Index 0 is the asset chime.wav, and 1 and 2 are the remote a.mp3 and b.mp3, titled A and
		// B.
		service.setPlaylist(expander.expand(new String[] { "chime.wav", TestSupport.HOST + "/a.mp3", TestSupport.HOST + "/b.mp3" },
				new String[] { "Chime", "A", "B" }, new String[] { "", "", "" }, new String[] { "asset", "remote", "remote" }).getPlaylist());
	}

	@After
	public void tearDown() {
		controller.destroy();
		TestSupport.forgetServices();
	}

	private void send(String action, int track) {
		controller.withIntent(new Intent(action).putExtra("com.cyteNia.extra.TRACK_INDEX", track)).startCommand(0, ++startId);
		// Idling lets preparation and broadcasts finish before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps only the STATE extras of STATE_CHANGED broadcasts, in the order they arrived.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ("com.cyteNia.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.cyteNia.extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playStartsTheTrackAndSaysSo() {
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("A", service.getNowPlayingText());
		// The first prepared source is a.mp3's URL, and isStreaming confirms that the remote track
		// streams.
		assertEquals(DataSource.toDataSource(TestSupport.HOST + "/a.mp3"), played.get(0));
		assertTrue(service.isStreaming());
		assertEquals(2000, service.getDuration());
		// Preparing comes before Playing, and each appears once.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertNotNull(TestSupport.find(broadcasts, "com.cyteNia.broadcast.TRACK_CHANGED"));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void anAssetPlaysFromTheAppsAssets() {
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void pauseThenPlayResumesAndStopEnds() {
		send(service.getPlayAction(), 1);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertTrue(service.hasTrack());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Playing after a pause resumes the prepared track, so no second source is prepared.
		assertEquals("one prepared track, resumed", 1, played.size());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop, position is -1 and the now-playing text falls back to the no-track string.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
	}

	@Test
	public void nextAndPreviousStepAroundThePlaylist() {
		send(service.getPlayAction(), 2);
		// Next from the last track wraps to 0, and previous from 0 wraps back to 2.
		send(service.getNextAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	private void finishTrack() {
		// 2100 ms is past the 2000 ms track length, so the track completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 2);
		finishTrack();
		// In the default repeat mode, the end of the last track stops playback.
		assertTrue("the last track ends the playlist", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		finishTrack();
		// With ALL_TRACKS, the end of track 2 moves on to track 0 and keeps playing.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, track 0 plays again at its end, so the index stays 0.
		finishTrack();
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsToPlayIsReported() {
		// Preparing b.mp3 throws an IOException; the player stops, and its ERROR message names the
		// track by its title B.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TestSupport.HOST + "/b.mp3"), new java.io.IOException("gone"));
		send(service.getPlayAction(), 2);
		assertTrue(service.isStopped());
		Intent error = TestSupport.find(broadcasts, "com.cyteNia.broadcast.ERROR");
		assertEquals(service.getString(R.string.unable_to_play, "B"), error.getStringExtra("com.cyteNia.extra.ERROR_MESSAGE"));
	}

	@Test
	public void aReloadedPlaylistReplacesTheSameOneAndKeepsTheTrack() throws Exception {
		send(service.getPlayAction(), 2);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio600745/playlist_0", "Tracks");
		expander.ownerClass = Audio600745.class.getName();
		Playlist reloaded = expander.expand(new String[] { TestSupport.HOST + "/b.mp3", "chime.wav" }, new String[] { "B", "Chime" },
				new String[] { "", "" }, new String[] { "remote", "asset" }).getPlaylist();
		// The reloaded playlist has the same id, so it replaces the current one. B sits at index 0
		// there, so the current index follows the track to 0 and the Playing state carries over.
		AudioService.onPlaylistLoaded(reloaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reloaded, service.getPlaylist());
		assertEquals(0, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, reloaded.state);
		Playlist other = new Playlist.PlaylistExpander("Audio602318/playlist_2", "Other").expand(new String[] { "gong.wav" },
				new String[] { "Gong" }, new String[] { "" }, new String[] { "asset" }).getPlaylist();
		// A playlist with a different id leaves the current one in place and raises no error.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reloaded, service.getPlaylist());
		assertNull(TestSupport.find(broadcasts, "com.cyteNia.broadcast.ERROR"));
	}
}
