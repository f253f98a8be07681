/*
 * Drives each of the four section activities through its screen as a user would: playback
 * controls, shuffle and repeat, sharing, track info, setting sounds, downloads and the per-row
 * context menu. Before each test Sections.open serves the feed and status page, makes the player
 * and cache services bindable, starts the activity and waits until its list holds five rows; after
 * each test Sections.close destroys the opened activities, forgets the services and stops serving.
 * Playback state is read from the running AudioService and download state from AudioCacheService,
 * and since the app finishes its work on background threads, most steps wait with
 * TestSupport.idleUntil instead of asserting at once.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each section's jobs, through its screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionTest {

	/**
	 * Each run gets one section activity class; its simple name picks the section's resources,
	 * feed path and walk.mp3 URL.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sections() {
		return Arrays.asList(new Object[][] { { Audio600745.class }, { Audio602317.class }, { Audio602318.class }, { Audio602319.class } });
	}

	/**
	 * A fresh folder per test, set as java.io.tmpdir in setUp so temporary files from one test
	 * don't reach the next.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private final Class<? extends Activity> type;
	private final Context context = RuntimeEnvironment.getApplication();
	private Activity section;
	private String[] titles;
	private String walk;

	public SectionTest(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void setUp() {
		System.setProperty("java.io.tmpdir", storage.getRoot().getPath());
		// External storage is reported mounted, so the download and sound steps find storage
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		titles = context.getResources().getStringArray(
				context.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", context.getPackageName()));
		// Row 1 of each section is this remote file: the share text, the year tag, the downloads
		// and the notification sound all go through it.
		walk = TestSupport.HOST + "/" + type.getSimpleName() + "/walk.mp3";
		section = Sections.open(type);
	}

	@After
	public void tearDown() {
		Sections.close();
		// No map is registered under audio_cache.dat once the test ends, so the next test starts
		// without this test's download records.
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	private void play(int index) {
		Sections.row(section, index).performClick();
		// The wait needs both playing and the tapped index, since either alone can still hold from
		// an earlier step.
		TestSupport.idleUntil(() -> Sections.player().isPlaying() && Sections.player().getPlaylist().getCurrentIndex() == index);
	}

	private View infoDialogView(int id) {
		return Sections.infoView(section, id);
	}

	private String infoText(int id) {
		return ((TextView) infoDialogView(id)).getText().toString();
	}

	@Test
	public void thePlaylistShowsExpandedAndRefreshShowsItsProgress() {
		// The screen title comes from the string resource named <section>_activity_title.
		assertEquals(context.getString(context.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string",
				context.getPackageName())), section.getTitle().toString());
		assertEquals(titles[0], ((TextView) Sections.row(section, 0).findViewById(R.id.row_title)).getText().toString());
		// Row 3 shows the feed's first episode, so the list is already expanded when the section
		// opens.
		assertEquals("Episode 1", ((TextView) Sections.row(section, 3).findViewById(R.id.row_title)).getText().toString());
		MenuItem refresh = Sections.menuItem(section, R.id.refresh);
		// The refresh item has a progress action view only while the refresh runs: null before,
		// set right after choosing it, null again once done.
		assertNull(refresh.getActionView());
		section.onOptionsItemSelected(refresh);
		assertNotNull("the refresh item shows its progress", refresh.getActionView());
		TestSupport.idleUntil(() -> refresh.getActionView() == null);
		// After the refresh the list still holds five rows, so refreshing doesn't add the feed's
		// episodes a second time.
		assertEquals(5, Sections.list(section).getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysItAndMarksIt() {
		play(1);
		assertEquals(titles[1], Sections.text(section, R.id.track_title));
		// Only the row being played is activated.
		assertTrue(Sections.row(section, 1).isActivated());
		assertFalse(Sections.row(section, 0).isActivated());
		// While a track plays, pause is shown and play is gone; pausing swaps them, as the next
		// test checks.
		assertEquals(View.VISIBLE, section.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, section.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theControlsPauseResumeStepAndSeek() {
		play(1);
		Sections.tap(section, R.id.pause);
		TestSupport.idleUntil(() -> Sections.player().isPaused());
		assertEquals(View.VISIBLE, section.findViewById(R.id.play).getVisibility());
		Sections.tap(section, R.id.play);
		TestSupport.idleUntil(() -> Sections.player().isPlaying());
		assertEquals(1, Sections.player().getPlaylist().getCurrentIndex());
		Sections.tap(section, R.id.next);
		TestSupport.idleUntil(() -> Sections.player().getPlaylist().getCurrentIndex() == 2 && Sections.player().isPlaying());
		Sections.tap(section, R.id.prev);
		TestSupport.idleUntil(() -> Sections.player().getPlaylist().getCurrentIndex() == 1 && Sections.player().isPlaying());

		SeekBar seekBar = (SeekBar) section.findViewById(R.id.seekbar);
		// The media info provider set in Sections makes every track 2000 ms long, so the bar's max
		// is 2000 and the total reads 0:02.
		assertEquals(2000, seekBar.getMax());
		assertEquals("0:02", Sections.text(section, R.id.time_total));
		// The listener is called with fromUser true, as a drag would; 1500 ms is shown as 0:01,
		// whole seconds only.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		// With an always-true condition, idleUntil just lets the pending work run.
		TestSupport.idleUntil(() -> true);
		assertEquals(1500, Sections.player().getCurrentPosition());
		assertEquals("0:01", Sections.text(section, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreKept() {
		play(0);
		// The modes are kept in the com.cyteNia.AudioActivity preferences, the same file for every
		// section.
		SharedPreferences modes = context.getSharedPreferences("com.cyteNia.AudioActivity", 0);
		Sections.tap(section, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Sections.player().getShuffleMode());
		// The repeat indicator's tap here sets ONE_TRACK, with its own toast.
		Sections.tap(section, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Sections.player().getRepeatMode());
		// Menu choices set the modes too; the saved values are the mode names, ALL_TRACKS and
		// SEQUENTIAL.
		Sections.choose(section, R.id.repeat_mode_all);
		Sections.choose(section, R.id.shuffle_mode_off);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		// A second activity, started after the modes were saved, must show them checked once its
		// menu is prepared.
		Activity again = Sections.start(type);
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenTrack() {
		play(1);
		Sections.choose(section, R.id.share);
		Intent share = shadowOf(section).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// While row 1 plays, share sends "Listening to", its title and its URL; the context-menu
		// share for row 0 sends only the title.
		assertEquals("Listening to " + titles[1] + " " + walk, share.getStringExtra(Intent.EXTRA_TEXT));
		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_share);
		assertEquals("Listening to " + titles[0], shadowOf(section).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// Nothing has been played in this test, so there is no current track to go to.
		Sections.choose(section, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() {
		Sections.chooseFromContextMenu(section, 2, R.string.audio_context_menu_track_info);
		// Row 2 is the live stream: its title gains the song from the status page served in
		// Sections, the status block shows 3 current, 7 unique and a peak of 10, and the artist
		// fields are hidden.
		assertEquals(titles[2] + "\n\nOwl - Hoot", infoText(R.id.title_text));
		assertEquals(View.VISIBLE, infoDialogView(R.id.shoutcast_text).getVisibility());
		assertTrue(infoText(R.id.shoutcast_text).startsWith("Online\n3 listening now, 7 in all\nAt most 10 at once"));
		assertEquals(View.GONE, infoDialogView(R.id.artist_heading).getVisibility());
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		// As in MetadataTaskTest, asset sources are named by their start offset so the shadow
		// retriever finds the tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = context.getAssets().openFd(context.getResources().getStringArray(
				context.getResources().getIdentifier(type.getSimpleName() + "_track_files", "array", context.getPackageName()))[0]);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
		// Row 1's remote file has only a year, so its dialog shows the year and hides the artist
		// and the stream status.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(walk, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_track_info);
		assertEquals("Bells", infoText(R.id.artist_text));
		assertEquals(titles[0], infoText(R.id.title_text));
		// Row 0's asset has an artist but no year, so the year stays hidden while the description
		// shows.
		assertEquals(View.VISIBLE, infoDialogView(R.id.description_text).getVisibility());
		assertEquals(View.GONE, infoDialogView(R.id.year_text).getVisibility());
		// Dialog id 2 is the track-info dialog; dismissing it lets the next lookup's dialog be the
		// one waited for.
		shadowOf(section).getDialogById(2).dismiss();

		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_track_info);
		// The remote tags are read in the background, so the year only shows once that read is
		// done.
		TestSupport.idleUntil(() -> infoDialogView(R.id.year_text).getVisibility() == View.VISIBLE);
		assertEquals("1999", infoText(R.id.year_text));
		assertEquals(View.GONE, infoDialogView(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, infoDialogView(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * The steps are: a prompt explains the need, its positive button opens the write-settings
	 * screen for a result, the section then asks for storage permission, and once that is granted
	 * the ringtone is set.
	 */
	@Test
	public void aTrackBecomesEachSoundThroughThePermissionSteps() {
		// Writing settings starts out not allowed, so the prompt comes first.
		Sections.allowSettings(false);
		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_ringtone);
		AlertDialog prompt = Sections.prompt();
		assertEquals("Setting a sound needs permission to change system settings.",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true);
		Intent settings = shadowOf(section).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// It is allowed before the result comes back, so the section's check on return passes.
		Sections.allowSettings(true);
		shadowOf(section).receiveResult(settings, Activity.RESULT_OK, null);
		// The request code is read from the shadow so the answer matches the request the section
		// made.
		int requestCode = shadowOf(section).getLastRequestedPermission().requestCode;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		section.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		TestSupport.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null);

		// Row 1 is remote, so its file is served before it becomes the notification sound; the
		// alarm comes from row 0's asset.
		TestSupport.serve("/" + type.getSimpleName() + "/walk.mp3", "audio/mpeg", new byte[10]);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_notification_sound);
		// With both permissions already given, this sound and the alarm are set without any
		// prompt.
		TestSupport.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_alarm_sound);
		TestSupport.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void aTrackIsDownloadedAndDeletedFromTheContextMenu() {
		TestSupport.serve("/" + type.getSimpleName() + "/walk.mp3", "audio/mpeg", new byte[1000]);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_cache);
		// Caching runs in the background; once done, the copy holds all 1000 served bytes.
		TestSupport.idleUntil(() -> Sections.cache().isCached(walk));
		File copy = new File(Sections.cache().getFilePath(walk));
		assertEquals(1000, copy.length());
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_delete_download);
		TestSupport.idleUntil(() -> !Sections.cache().isCached(walk));
		// Deleting the download removes both the record and the file.
		assertFalse(copy.exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedCopy() {
		TestSupport.serve("/" + type.getSimpleName() + "/walk.mp3", "audio/mpeg", new byte[1000]);
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_cache_and_play);
		TestSupport.idleUntil(() -> Sections.player().isPlaying());
		assertEquals(1, Sections.player().getPlaylist().getCurrentIndex());
		// Not streaming shows the player plays the downloaded copy.
		assertFalse(Sections.player().isStreaming());
	}

	@Test
	public void theContextMenuPlaysPausesStopsAndRestartsTheChosenTrack() {
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_play);
		TestSupport.idleUntil(() -> Sections.player().isPlaying());
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_pause);
		TestSupport.idleUntil(() -> Sections.player().isPaused());
		Sections.player().seekTo(1500);
		// Reset puts the paused track back at 0.
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_reset);
		assertEquals(0, Sections.player().getCurrentPosition());
		Sections.chooseFromContextMenu(section, 0, R.string.audio_context_menu_stop);
		// Stop on a row that isn't playing leaves the current track paused.
		assertTrue("another row's stop leaves the track", Sections.player().isPaused());
		Sections.chooseFromContextMenu(section, 1, R.string.audio_context_menu_stop);
		TestSupport.idleUntil(() -> Sections.player().isStopped());
		// Queue on row 3 ends with Episode 1 as the playing item.
		Sections.chooseFromContextMenu(section, 3, R.string.audio_context_menu_queue);
		TestSupport.idleUntil(() -> Sections.player().isPlaying() && Sections.player().getCurrentItem().title.equals("Episode 1"));
	}

	@Test
	public void theCacheRecordFollowsTheFilesAndThePlayer() {
		play(1);
		// ep1 is marked downloaded with no file behind it; the refresh drops that record, and the
		// playing remote track is recorded as STREAMING.
		Sections.cache().setDownloaded(TestSupport.HOST + "/ep1.mp3", true);
		Sections.choose(section, R.id.refresh);
		TestSupport.idleUntil(() -> !Sections.cache().isCached(TestSupport.HOST + "/ep1.mp3"));
		TestSupport.idleUntil(() -> Sections.cache().getItem(walk).state == CacheItem.CacheState.STREAMING);
	}

	@Test
	public void upLeadsToTheLauncher() {
		// android.R.id.home is the Up button: it starts MainActivity and finishes the section.
		section.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(section).getNextStartedActivity();
		assertEquals("com.cyteNia.MainActivity", up.getComponent().getClassName());
		assertTrue(section.isFinishing());
	}
}
