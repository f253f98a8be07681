/*
 * Covers the points where Audio602319 departs from Audio600745: a track named in the launch intent
 * starts playing while the player is idle, and a status page that failed is not requested again
 * while track info stays on. setUp points the temporary directory at a fresh folder. tearDown
 * closes the section and registers null under audio_cache.dat.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where Audio602319's rules differ from Audio600745's. */
@RunWith(RobolectricTestRunner.class)
public class Audio602319Test {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty("java.io.tmpdir", storage.getRoot().getPath());
	}

	@After
	public void tearDown() {
		Sections.close();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	@Test
	public void aTrackToPlayOnLaunchPlaysWhileThePlayerIsIdle() {
		Sections.prepare(Audio602319.class, 200);
		// The AutoPlayTrack extra asks for track 1 on launch. With the 200 prepared and the player
		// idle, playback starts and the current item is Owl walk.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio602319.class).putExtra("AutoPlayTrack", 1);
		Sections.start(Audio602319.class, launch);
		TestSupport.idleUntil(() -> Sections.player().isPlaying());
		assertEquals("Owl walk", Sections.player().getCurrentItem().title);
	}

	@Test
	public void aStatusPageThatCantBeHadIsNotAskedForAgain() {
		Audio602319 section = Sections.open(Audio602319.class);
		TestSupport.stopServing();
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		assertEquals("Owl radio", ((TextView) Sections.infoView(section, R.id.title_text)).getText().toString());
		// lastHtml keeps the live stream address whose status page failed.
		assertEquals(TestSupport.HOST + "/Audio602319/live", section.lastHtml);
		shadowOf(section).getDialogById(2).dismiss();
		TestSupport.serve("/7.html", "text/html", Sections.STATUS_PAGE.getBytes());
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		// The page is served again, yet the status text stays hidden, and showTrackInfo is still
		// true, so the track's own info is shown.
		assertEquals(View.GONE, Sections.infoView(section, R.id.shoutcast_text).getVisibility());
		assertTrue(section.showTrackInfo);
	}
}
