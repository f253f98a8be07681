/*
 * Runs playlist work in the background: loading a playlist from a file, expanding the current
 * playlist with track data from string-array resources, and saving it, with each outcome reported
 * by local broadcast. Load, expand and save intents are handled one at a time on the IntentService
 * worker thread in onHandleIntent. ACTION_CANCEL is caught earlier in onStartCommand on the main
 * thread, which is why the flag and the loader and expander fields are volatile. The static
 * current playlist is shared across service instances: a load or expand sets it, and an expand or
 * save reads it, so those need a prior successful load or setCurrentPlaylist. Every status change
 * is also written to shared preferences, so getStatus can report progress without binding to the
 * service.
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

public class Audio602317_PlaylistManager extends IntentService
{
	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	static final String SERVICE_NAME = "Audio602317_PlaylistManager";
	
	/**
	 * Also serves as the shared preferences file name for the persisted status.
	 */
	static final String PREFIX = "com.cyteNia.Audio602317.PlaylistManager";
	static final String ACTION_PREFIX = PREFIX + ".action.";
	static final String EXTRA_PREFIX = "com.cyteNia.PlaylistManager.extra.";
	static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic. It applies only
	 * when a load intent lacks the extra; createLoadIntent always sets 0.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);	// One day
	static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static so the playlist outlives this instance, since an IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread by onDestroy and onStartCommand.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, it stays true for the rest of this instance, so any later load
	 * or expand it handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio602317_PlaylistManager()
	{
		super(SERVICE_NAME);

		// Held in memory only; getStatus keeps returning the last persisted value until setStatus
		// runs.
		status = PlaylistStatus.UNKNOWN;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio602317_PlaylistManager.currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return Audio602317_PlaylistManager.currentPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast helpers depend on this, so they work only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// Don't try to cancel a request to save
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel loading if it's busy
			if (loader != null)
			{
				// savePlaylist reuses the loader field for writing, so the SAVING check above
				// keeps destruction from marking a write in progress as cancelled.
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If the expander's busy, ask it to stop
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Runs on the main thread before the intent is queued, so the cancel reaches the
			// request already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		// The superclass still queues the cancel intent; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the read starts, so isLoadingOrExpanding reports true while the
				// file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast an error
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets the status as a side effect (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and the branches below report it.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The expander check can also see an expander left from an earlier expand
					// request on this instance.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast an error
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status that loadPlaylist set is sent along. For example, a file two
						// days old with a one-day limit is broadcast with STATUS "STALE".
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				if (playlist != null)
				{
					final String playlistId = playlist.id;
					
					// Resource IDs of the string arrays fed to the expander
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(Audio602317_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					// A cancel that arrived earlier skips the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// No filename, only the playlist ID
						final String filenameError = null;
						
						// Broadcast an error
						broadcastError(filenameError, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources rs = getResources();
						
						if (rs != null)
						{
							// A fresh expander per request, stored in the field so onStartCommand
							// and onDestroy can cancel it mid-run.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	
							if (expander != null)
							{
								final String[] files = rs.getStringArray(filesResId);
								final String[] titles = rs.getStringArray(titlesResId);
								final String[] descriptions = rs.getStringArray(descriptionsResId);
								final String[] trackTypes = rs.getStringArray(trackTypesResId);
	
								// Pass the input playlist's details to the expander
								this.expander.owner = playlist.owner;
								this.expander.coverArt = playlist.coverArt;
								this.expander.description = playlist.description;
								this.expander.source = playlist.source;
								
								// The four arrays come from the resource IDs above.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}						
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported above
					}
					else if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// No filename, only the playlist ID
						String filenameError = null;
						broadcastError(filenameError, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is notified before the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// Save the expanded playlist if asked to
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// No filename, only the playlist ID
							final String filenameError = null;
							
							// Broadcast an error
							broadcastError(filenameError, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist, the error carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
						
					final String filenameError = null;
					final String playlistIdError = null;
					
					// Broadcast an error
					broadcastError(filenameError, playlistIdError);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set even when the arguments are invalid; savePlaylist then changes it to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio602317_PlaylistManager.getCurrentPlaylist(), filename);						
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		// Replaces the field so a cancel targets this read.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time the read takes does not count toward the
				// playlist's age.
				final long startTimeMillisecs = System.currentTimeMillis();							

				loader.read(this, filename);

				// A cancelled read leaves the status at LOADING and returns null; the caller
				// detects the cancel through loader.isCancelled.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// For example, a start of 1,000,000,000 and a timestamp of 900,000,000 give an
					// age of 100,000,000 ms. Against the one-day default that is STALE. A negative
					// age, from a timestamp in the future, also counts as stale.
					final long ageMillisecs = (startTimeMillisecs - loader.timestamp);

					// A maximum age of zero or less never treats the playlist as stale
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loadedPlaylist);
	}


	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean error = false;
		
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist for writing and replaces the field, which is what
			// onDestroy's SAVING check relies on.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					error = true;
				}
			}
		}
		
		// An error broadcast goes out both for invalid arguments and for a failed write, possibly
		// without a filename.
		if (error)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	
	/**
	 * Called from the worker thread; commit() writes the preference synchronously, so readers see
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatusToPrefs(STATUS_KEY, status);
	}
	
	
	private void saveStatusToPrefs(final String key, final PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}


	/**
	 * Reads the preferences, not the field, so it works from any component. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		// Returns UNKNOWN only when no status has ever been written.
		if ((sp != null) && sp.contains(STATUS_KEY))
		{
			String pss = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(pss);
		}
		
		return (ps);
	}


	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Builds an explicit intent for this service; the caller still has to start the service with
	 * it.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		// Filename may be null or empty; onHandleIntent then broadcasts BROADCAST_ERROR.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602317_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);			
		
		// A maximum age of zero never treats the playlist as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return (intent);
	}
	
	
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set just before the call; a filename or ID is added only when
		// non-null, so receivers must allow for either extra being absent.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * Every action and broadcast name built from PREFIX starts with this value.
	 */
	public static String getActionPrefix()
	{
		return (PREFIX + ".");
	}
}
