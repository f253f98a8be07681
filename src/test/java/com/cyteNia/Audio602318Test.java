/*
 * Covers the points where Audio602318 departs from Audio600745. A download that ended in ERROR is
 * resumed from the context menu, and after a status page fails the info dialog keeps showing the
 * track's own title and description. setUp points the temporary directory at a fresh folder and
 * opens the section. tearDown closes it and registers null under audio_cache.dat.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio602318's rules differ from Audio600745's. */
@RunWith(RobolectricTestRunner.class)
public class Audio602318Test {

	static final String WALK = TestSupport.HOST + "/Audio602318/walk.mp3";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Audio602318 section;

	@Before
	public void setUp() {
		System.setProperty("java.io.tmpdir", storage.getRoot().getPath());
		section = Sections.open(Audio602318.class);
	}

	@After
	public void tearDown() {
		Sections.close();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	@Test
	public void itsThirteenthActionResumesAFailedDownload() {
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_cache);
		// The track is served only after this wait, so the first download ends in ERROR and the
		// resume has a body to fetch.
		TestSupport.idleUntil(() -> Sections.cache().getItem(WALK).state == CacheItem.CacheState.ERROR);
		TestSupport.serve("/Audio602318/walk.mp3", "audio/mpeg", new byte[100]);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_resume_download);
		// The resume item completes the download into the cache.
		TestSupport.idleUntil(() -> Sections.cache().isCached(WALK));
	}

	@Test
	public void aStatusPageThatCantBeHadShowsTheTrackAloneNextTime() {
		TestSupport.stopServing();
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		assertEquals("Street radio", ((TextView) Sections.infoView(section, R.id.title_text)).getText().toString());
		// lastHtml keeps the live stream address whose status page failed.
		assertEquals(TestSupport.HOST + "/Audio602318/live", section.lastHtml);
		shadowOf(section).getDialogById(2).dismiss();
		TestSupport.serve("/7.html", "text/html", Sections.STATUS_PAGE.getBytes());
		// The page is served again, but the dialog hides the status text and shows the title and
		// description from the track itself.
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		assertEquals("Street radio", ((TextView) Sections.infoView(section, R.id.title_text)).getText().toString());
		assertEquals(View.GONE, Sections.infoView(section, R.id.shoutcast_text).getVisibility());
		assertEquals("The street station, live.", ((TextView) Sections.infoView(section, R.id.description_text)).getText().toString());
	}
}
