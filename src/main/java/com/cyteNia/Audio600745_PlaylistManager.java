/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is acted on in onStartCommand,
 * on the main thread, by setting the volatile cancelled flag and flagging the current loader or
 * expander; onHandleIntent checks those flags after a job finishes. Every status change goes
 * through setStatus, which also persists it to SharedPreferences so other components can read it
 * through getStatus and the static query helpers. The static currentPlaylist carries a playlist
 * between requests, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND stored there.
 */
package com.cyteNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600745_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;

	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true in this class, so once a CANCEL arrives it affects every later job of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the current load or save job; replaced for each one and kept in a field so cancel
	 * and onDestroy can flag it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives this service instance; replaced by the worker thread and by
	 * callers of setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	public Audio600745_PlaylistManager() {

		super("Audio600745_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a write as cancelled; otherwise a pending or running loader is flagged.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			// Handled here because onStartCommand runs as soon as the intent arrives, whereas
			// onHandleIntent would only see it after the current job finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {

				cancelled = true;

				if (playlistLoader != null) {

					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {

					playlistExpander.cancel();
				}

				// stopSelf() without a start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms);
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel flag or either helper marked cancelled while loadPlaylist ran
					// suppresses both the loaded and not-loaded broadcasts.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								final Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);

								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);

								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadcast);
							}

						} else {

							// The status extra carries the reason loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_STATUS, status.name());

							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcast);
						}

					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// With no stored playlist, EXPAND reports ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {

					final String playlistId = playlist.id;

					// Each resource id defaults to 0 when its extra is missing; the four ids are
					// read as string arrays and passed together to expand.
					final int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					final Playlist expandedPlaylist;

					// A null filename passes the empty-string check, so mustSave can be true and
					// savePlaylist then reports ERROR_SAVING.
					final boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(
					        EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						expandedPlaylist = null;

					} else if (playlist != null) {

						final Resources resources = getResources();

						if (resources != null) {

							// A new expander per request takes id, title, owner, cover art,
							// description and source from the stored playlist, and sits in the
							// field so cancel and onDestroy can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {

								final String[] expandedFiles = resources.getStringArray(expandedFilesResId);

								final String[] expandedTitles = resources.getStringArray(expandedTitlesResId);

								final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);

								final String[] expandedTypes = resources.getStringArray(expandedTrackTypesResId);

								playlistExpander.owner = playlist.owner;

								playlistExpander.coverArt = playlist.coverArt;

								playlistExpander.description = playlist.description;

								playlistExpander.source = playlist.source;

								expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions,
								        expandedTypes).getPlaylist();

							} else {

								expandedPlaylist = null;
							}

						} else {

							expandedPlaylist = null;
						}

					} else {

						expandedPlaylist = null;
					}

					// Checked in order: an early cancel was already broadcast, then a cancelled
					// expander, then success, else failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {

						// already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(broadcast);
						}

						// The save happens after the expanded broadcast and moves the status
						// through SAVING to SAVED or ERROR_SAVING.
						if (mustSave) {

							savePlaylist(expandedPlaylist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename is reported as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistLoader != null) {

			try {

				// now is taken before reading, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();

				playlistLoader.read(this, filename);

				// A cancelled loader leaves the status at LOADING and returns null, and
				// onHandleIntent then sees the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					final long age = now - playlistLoader.timestamp;

					// A timestamp in the future gives a negative age and also counts as stale; for
					// example, maxAge 86400000 and a file saved 25 hours ago give age 90000000, so
					// the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = playlistLoader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}

				} else if (playlistLoader.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {

				// Java requires this handler to come before the IOException one, because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// The write loader replaces the field, so an onDestroy during the save finds this
			// loader together with SAVING status.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {

				try {

					playlistLoader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

				} catch (final IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {

		// The field is updated first so broadcastError, which reads status, reports the new value.
		this.status = status;

		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {

				edit.putString(name, status.name());

				// commit blocks until the write finishes; every caller of setStatus runs on the
				// worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet, otherwise parses the stored enum name back with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = c.getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(PREF_KEY_STATUS)) {

				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper c) {

		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {

		final PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {

		final PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context c, String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio600745_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// Max age 0 makes loadPlaylist skip the staleness check, so a load started from this
		// intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String filename) {

		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra always holds the current status; filename and playlist id are added
		// only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Actions and broadcasts are named from the package of the Audio600745 class; extras use a
	 * separate prefix without the "Audio600745." segment.
	 */
	private static final String ACTION_PREFIX = Audio600745.class.getPackage().getName() + ".Audio600745.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = Audio600745.class.getPackage().getName() + ".PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREF_NAMESPACE = "com.cyteNia.Audio600745.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";
}
