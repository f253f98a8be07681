/*
 * Runs Audio600745 through the Sections and TestSupport helpers and checks its error paths and the
 * rules its jobs rest on. These are a playlist that can't be expanded, a status page that can't be
 * fetched, a refused storage permission, a live stream picked as the ringtone, a download
 * cancelled from the context menu and a row with no track. Before each test the temporary
 * directory is pointed at a fresh JUnit folder and external storage is reported as mounted. After
 * each, the section is closed and null is registered under audio_cache.dat, so one test's cache
 * map is not seen by the next.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that Audio600745's jobs rest on, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class Audio600745Test {

	/**
	 * The track the download test caches, under the host that TestSupport serves.
	 */
	static final String WALK = TestSupport.HOST + "/Audio600745/walk.mp3";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Audio600745 section;

	@Before
	public void setUp() {
		// Anything put under java.io.tmpdir lands in the rule's folder, which JUnit deletes after
		// the test.
		System.setProperty("java.io.tmpdir", storage.getRoot().getPath());
		// Storage is reported as mounted so the section does not stop on unavailable storage
		// before reaching the paths under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		Sections.close();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	@Test
	public void aPlaylistThatCantBeExpandedLeavesNoPlaylist() {
		// The 404 given to prepare leads to the ERROR_EXPANDING status awaited below.
		Sections.prepare(Audio600745.class, 404);
		section = Sections.start(Audio600745.class);
		TestSupport.idleUntil(() -> Audio600745_PlaylistManager.getStatus(section) == PlaylistStatus.ERROR_EXPANDING);
		// The refresh item's action view is gone once loading has ended; the list is checked only
		// after that.
		TestSupport.idleUntil(() -> Sections.menuItem(section, R.id.refresh).getActionView() == null);
		assertNull(Sections.list(section).getAdapter());
		// With no adapter set, tapping next gives the no-playlist toast instead of moving through
		// tracks.
		Sections.tap(section, R.id.next);
		assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStatusPageThatCantBeHadIsNotAskedForAgain() {
		section = Sections.open(Audio600745.class);
		// With serving stopped, the status page of row 2's live stream can't be fetched.
		TestSupport.stopServing();
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		assertEquals("Morning radio", ((TextView) Sections.infoView(section, R.id.title_text)).getText().toString());
		// lastBadHtml keeps the live stream address whose status page failed.
		assertEquals(TestSupport.HOST + "/Audio600745/live", section.lastBadHtml);
		shadowOf(section).getDialogById(2).dismiss();
		// The page is served again, yet the second dialog still hides the status text, which shows
		// the failed address is not requested a second time.
		TestSupport.serve("/7.html", "text/html", Sections.STATUS_PAGE.getBytes());
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		assertEquals(View.GONE, Sections.infoView(section, R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aRefusedPermissionSetsNoSound() {
		section = Sections.open(Audio600745.class);
		Sections.allowSettings(true);
		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_alarm_sound);
		// Request code 3 is the one the result below answers.
		assertEquals(3, shadowOf(section).getLastRequestedPermission().requestCode);
		section.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		TestSupport.idleUntil(() -> true);
		assertNull(TestSupport.running(SetRingtoneService.class));
	}

	@Test
	public void aLiveStreamIsNoSound() {
		section = Sections.open(Audio600745.class);
		Sections.allowSettings(true);
		// Settings and storage permission are both allowed, so only the row being a live stream
		// can refuse the ringtone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream can't be the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.running(SetRingtoneService.class));
	}

	@Test
	public void aDownloadIsCancelledFromTheContextMenu() {
		section = Sections.open(Audio600745.class);
		TestSupport.serve("/Audio600745/walk.mp3", "audio/mpeg", new byte[1000], 200, 1500);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_cache);
		// The cancel is chosen only after the item reaches DOWNLOADING, so it acts on a transfer
		// under way.
		TestSupport.idleUntil(() -> Sections.cache().getItem(WALK).state == CacheItem.CacheState.DOWNLOADING);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_cancel_download);
		TestSupport.idleUntil(() -> Sections.cache().getItem(WALK).state == CacheItem.CacheState.CANCELLED);
		// A cancelled download leaves the track out of the cache.
		assertFalse(Sections.cache().isCached(WALK));
	}

	@Test
	public void anInvalidRowHasNoMenuAndNoSound() {
		section = Sections.open(Audio600745.class);
		ContextMenuBuilder menu = new ContextMenuBuilder(section);
		// Row 9 holds no track, so the section adds no context menu items.
		section.onCreateItemContextMenu(menu, 9);
		assertEquals(0, menu.size());
		Sections.allowSettings(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A hand-built item, id 9 in group 2, goes straight to onContextItemSelected. With
		// settings and permission already allowed, the only check left to fail is finding the
		// track, and the toast reports that.
		RoboMenuItem notification = new RoboMenuItem(9);
		notification.setGroupId(2);
		section.onContextItemSelected(notification);
		assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
	}
}
