/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, both connected in onStart and released in onStop.
 * The playlist either comes straight from resource arrays in onCreate, or, when it is expandable,
 * from Audio602318_PlaylistManager, which answers LOAD and EXPAND requests with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist handed on to the player. The player
 * reports state, position, text and errors by local broadcast, and AudioServiceReceiver mirrors
 * these into the control bar while the player holds this playlist. The playlist field,
 * audioService and audioCacheService are the shared state read by the click handlers, the menus,
 * the receivers and the CacheSyncTask. Per-track actions come from a context menu whose group IDs
 * double as permission request codes, so setting a ringtone runs a chain of write-settings check,
 * storage permission and SetRingtoneService.
 */
package com.cyteNia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for every control-bar button, and as item-click and context-menu
 * listener for the AudioListAdapter created in updateRecyclerAdapter.
 */
public class Audio602318 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Toolbar colors
	private int toolbarSwatchColor;
	/**
	 * Fallback tint for icons and texts until applyThemeColors resolves the toolbar theme, which
	 * runs at the end of onCreate and again when the toolbar swatch is ready.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	// Status text
	private String statusText;

	// Stream player
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop; onStart checks it together with serviceBound so
	 * a second bind is not issued while one is pending.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Runs on each successful bind: stores the service, refreshes the UI, reconciles the
	 * activity's playlist with the service's, then consumes any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder must be a ServiceBinder; the null checks on audioService below cover a
			// null result from serviceRef.get().
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync below, so isPlayingPlaylist compares against the
			// service's current playlist as it stood on connect.
			updatePlaybackUi();

			// Check to see if we need to start the blinker
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// A service left paused on this playlist restarts the blinking of the current
				// time, the same cue the Paused branch of AudioServiceReceiver gives.
				if (blinker != null) {
					blinker.startBlinking();
				}
			}

			// Both objects are needed; when the activity's playlist is still loading through the
			// playlist manager, PlaylistManagerReceiver does this syncing later instead.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given the activity's; otherwise it
				// keeps its own, and only a playlist that isSameAs the activity's is adopted.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					// Set the new playlist
					audioService.setPlaylist(playlist);
					// Playback handed to the service from here starts at position 0 with resuming
					// switched off, the same pair of settings used before every play request in
					// this class.
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				} else {
					// Sync up the two playlists
					if (playlist.isSameAs(servicePlaylist)) {
						// The activity adopts the service's instance so the current index and
						// state shown in the list are the ones the player is actually using.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						AudioListAdapter adapter =
								(AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// If there's an auto-play track, start playing it now
				if (autoPlayTrack >= 0) {
					// The intent's AutoPlayTrack index wins over pendingAutoStart; both are
					// cleared so a later reconnect in onStart does not start the track again.
					playPlaylistIndex(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false; // no need to also auto-start
				} else if (pendingAutoStart) {
					// Without a specific track, a pending auto-start begins at the first track,
					// index 0.
					playPlaylistIndex(0);
					pendingAutoStart = false;
				}
			}

			// The mode getters fall back to the playlist and then the service, so the icons are
			// redrawn once both may have changed.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared here; audioService keeps its reference until onDestroy, and
			// the rest of the class tests audioService for null rather than serviceBound.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioReceiver;

	// Cache service
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnectionHolder;
	/**
	 * On connect the service is pointed at the shared cache file, the records of this activity's
	 * own file are merged in, and a cache sync runs over the result.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Set the cache files of the service
			audioCacheService.selectCache("audio_cache.dat");
			// Must follow selectCache, and syncCache must follow both, so the background sync
			// reads records from the selected and merged files.
			audioCacheService.loadAndMerge("Audio602318_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Dropped together with the flag so nothing keeps a holder for a service whose
			// connection is gone.
			cacheConnectionHolder = null;
		}
	};

	// Layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags, with ringtoneMenuEnabled above, decide which entries onCreateItemContextMenu
	 * adds and are checked again in onContextItemSelected before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Share button
	private boolean shareOptionEnabled = true;

	// Play and pause buttons
	private ImageButton playButton;
	/**
	 * Play and pause share one spot in the control bar; setPlayButtonVisible shows exactly one of
	 * them at a time.
	 */
	private ImageButton pauseButton;

	// Seek bar
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime; until then the blinker and startBlinking leave the view
	 * alone.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Track title
	private TextView titleView;

	// Blinking of the current time
	private boolean timeBlinkVisible = false;
	/**
	 * Each run flips timeBlinkVisible, so two runs make one full hide-and-show cycle of the
	 * current time; before the view is found a run does nothing and the flag stays put.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped only inside the null check, so the first visible run after the view
				// exists starts from the current flag value.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Toast to prevent stacking lots of toasts when clicking shuffle/repeat rapidly
	private Toast toast = null;

	// Refresh in progress action
	private MenuItem refreshMenuItem;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is true.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can show it once the refresh item is available.
	 */
	private boolean startProgressWhenReady;

	// Toolbar
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Main thread handler
	private final Handler handler = new Handler();

	// Track info view
	private View trackInfoView;

	// Whether the track info dialog is showing
	boolean showingTrackInfo;

	// Data from the currently showing (or to show) track info
	int trackInfoScrollY;
	/**
	 * These strings are filled by onTrackInfoReady, saved and restored through the instance
	 * bundle, and rendered by updateTrackDetails, where a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info background task
	AudioItem pendingItem;
	/**
	 * The metadata task in flight for pendingItem; it is cancelled by the progress dialog's cancel
	 * listener and by onDestroy, and cleared when onTrackInfoReady runs.
	 */
	MetadataTask pendingTask;
	/**
	 * volatile makes a write from any thread visible to the main-thread read in isNewTrackHtml;
	 * the value also survives recreation through the instance bundle.
	 */
	volatile String lastHtml;

	// Autostart
	private boolean playlistExpandable;
	private boolean pendingAutoStart;
	/**
	 * Set when the activity is about to be recreated with retained state and reset on each pause.
	 */
	private boolean configChanging;
	/**
	 * Rotation of the default display read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no pending track, and
	 * consumers reset it to -1 once handled.
	 */
	private int autoPlayTrack = -1;

	// Station and permission requests
	int stationId = -1;
	/**
	 * Context-menu group of a pending ringtone-type request, or -1 for none; it and the track
	 * below are kept across the write-settings screen and the permission dialog.
	 */
	private int permissionRequestType = -1;
	/**
	 * Playlist index of the track for the pending request; onActivityResult resumes only when both
	 * this and the type are not -1.
	 */
	private int permissionRequestTrack = -1;

	/**
	 * The three receivers are created and registered with the local broadcast manager in onStart
	 * and unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * The playlist shown in the list; the adapter, the cache sync, the control buttons and the
	 * player service all read it, and it is replaced wholesale when the playlist manager delivers
	 * a new one.
	 */
	private Playlist playlist;

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static rules object with the fixed key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Static, so every instance of this activity shares one rules object.
	 */
	private static AndromoActivity.NavigationRules parentChecker = new AndromoActivity.NavigationRules();

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Candidate parent activity class names come from a string-array resource.
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	private static boolean verbose = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio602318_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, restores saved state, then obtains the playlist either
		// synchronously from resources or asynchronously from the playlist manager; theme colors
		// are applied last, after every view they tint exists.
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager for the receivers
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The title comes from the same string resource used for analytics.
		setToolbarTitle(R.string.Audio602318_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only on the first inflate; after inflation findViewById no longer finds
		// it, so the block is skipped.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the ID from its own layout, which
			// onToolbarSwatchReady later looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button reference is looked up only when still null, the same lazy pattern
		// setPlayButtonVisible uses.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev/next controls
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle icon indicator
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		// Repeat icon indicator
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Set up the list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter changes do not trigger a
		// full relayout.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Make sure the station ID is set
		if (stationId == -1) {
			// The station ID is an app-name resource used for the fallback share text.
			stationId = AppColors.getAppNameRes(this);
		}

		// Becomes true when a track-info request was in flight at save time; that case loads the
		// saved playlist with a maximum age of 0 instead of a day.
		boolean needsTrackLoad = false;
		// A non-null bundle means recreation; the track-info fields and menu flags are restored
		// here, while the scroll position of a showing dialog is reapplied later in
		// updateTrackDetails.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				needsTrackLoad = true;
			}

			// Restore the data needed to reactivate the dialog
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			// A missing key yields 0, the top of the dialog.
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restore the status text
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				// Restores the last title shown so the control bar is not blank until the service
				// reports again.
				setTrackTitle(statusText);
			}
			// These three flags keep the refresh progress and refresh menu item consistent across
			// recreation.
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Check for pending auto-play track
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; the index is consumed on service connect or in
			// updateRecyclerAdapter.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// No auto-start is requested from here; pendingAutoStart is only ever tested, not set
		// true, in this class.
		pendingAutoStart = false;

		// Get the playlist
		if (!Audio602318_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist has to be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio602318_track_types,
					R.array.Audio602318_track_files);
			// An expandable playlist is fetched through the playlist manager: a LOADED broadcast
			// installs the saved copy and a NOT_LOADED broadcast triggers an expand.
			if (playlistExpandable) {
				// Show the refresh action
				needRefreshAction = true;
				long maxAgeMillis;
				// With no track-info dialog showing and no pending track load, a saved playlist up
				// to one day old is accepted.
				if (!showingTrackInfo && !needsTrackLoad) {
					// A saved playlist up to a day old will do
					maxAgeMillis = EXPIRATION_PER_DAY_MILLIS;
				} else {
					// With a track-info dialog showing or a track load pending, the manager is
					// asked with a maximum age of 0 ms.
					maxAgeMillis = 0L;
				}
				// The playlist stays null until PlaylistManagerReceiver handles the reply.
				loadPlaylist(maxAgeMillis);
			} else {
				// Generate the playlist from the res/array values
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// The non-expandable playlist is built synchronously from four parallel resource
				// arrays with the saved shuffle and repeat modes.
				expander.playlistId = PLAYLIST_URL;
				expander = expander.fromResources(this,
						R.array.Audio602318_track_files,
						R.array.Audio602318_track_titles,
						R.array.Audio602318_track_descriptions,
						R.array.Audio602318_track_types);
				// Playlist ID, load mode, modes and owner class are the same settings
				// expandPlaylist uses, so both paths build comparable playlists.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				Class<?> cl = getClass();
				// The owner class name records which activity built the playlist.
				expander.ownerClass = cl.getName();
				// The playlist exists now, so the adapter can be created at once.
				playlist = expander.build();
				// Creates the adapter, restores the scroll position and starts a cache sync;
				// auto-play is deferred to the service connection because audioService is still
				// null here.
				updateRecyclerAdapter();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist
			if (savedInstanceState == null) {
				// On a fresh launch the flags are computed; on recreation the restored values are
				// kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio602318_track_types, R.array.Audio602318_track_files);
			}
			// Shows the refresh progress, deferred through startProgressWhenReady because the
			// options menu does not exist yet.
			if (Audio602318_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Force the volume control streams to Music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad goes into the content ad layout of the main view.
		AdHelper.loadAd(this, adLayout);

		// Display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The window manager may return no default display, leaving displayRotation at -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stored as one of the Surface rotation constants.
			displayRotation = display.getRotation();
		}

		// Set up the theme colors
		applyThemeColors(-1);
	}

	/**
	 * -1 means take the title color from the toolbar theme; any other value is used as is. Control
	 * icons and texts get toolbarColor, while shuffle and repeat get the accent color that marks
	 * their inactive state.
	 */
	private void applyThemeColors(int toolbarTitleColor)
	{
		// Determine toolbar title color (-1 takes it from the toolbar theme)
		if (toolbarTitleColor == -1) {
			// A zero resource ID means the theme defines no toolbar theme, and toolbarColor keeps
			// its previous value.
			int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context context = ThemeUtils.applyTheme(this, resId);
				int defaultColor = ThemeUtils.getTextColor(context);
				// The text color of the themed context becomes the main tint.
				toolbarColor = defaultColor;
			}
		} else {
			toolbarColor = toolbarTitleColor;
		}

		// Determine toolbar title accent color
		toolbarAccentColor = toolbarColor;
		int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context context = ThemeUtils.applyTheme(this, resId);
			int defaultColor = toolbarColor;
			toolbarAccentColor = ThemeUtils.getSecondaryColor(context, defaultColor);
		}

		// Play button
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			// SRC_IN paints the filter color wherever the icon has pixels, keeping the icon's
			// shape and alpha.
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		// Current time
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		// Prev button
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			// The indicators start in the accent color; updateShuffleIcon and updateRepeatIcon
			// switch them to toolbarColor when their mode is active.
			image.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * Called with the colors taken from the toolbar; -1 for maxColor leaves the control-bar
	 * background alone, and -1 for titleColor makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int maxColor, int titleColor)
	{
		// Mediaplayer background
		if (maxColor != -1) {
			// Kept so the control-bar background has the toolbar's main color.
			toolbarSwatchColor = maxColor;

			// Update the layout color
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// Re-tints every control after the swatch arrives, overwriting the colors set in onCreate.
		applyThemeColors(titleColor);
	}

	// Keys for Bundle storage
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * onSaveInstanceState and onCreate must use these same keys, or restored values read back as
	 * null, false or 0.
	 */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/** Returns the event name of this activity type. */
	private static String getEventName()
	{
		// Yields "audio_event", the lower-cased activity type followed by "_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player mode is reread on each start so a changed preference takes effect after
		// returning.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Binds only when neither bound nor binding, so a bind left pending from playPlaylistIndex
		// is not duplicated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and a player type of 0 go in the bind intent; BIND_AUTO_CREATE
			// creates the service when it is not running.
			Intent intent = new Intent("com.cyteNia.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
			// The connection result arrives later in playerConnection.onServiceConnected on the
			// main thread.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's return value, so a failed bind stays false and is
			// retried on the next start; the connect callback sets it true again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers exist only between onStart and onStop; the null checks keep a second start
		// from registering twice.
		if (audioReceiver == null) {
			// Register as receiver for state change
			IntentFilter filter = new IntentFilter("com.cyteNia.broadcast.STATE_CHANGED");
			filter.addAction("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyteNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyteNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyteNia.broadcast.ERROR");
			// The filters list every action the player broadcasts; AudioServiceReceiver ignores
			// them unless the player is on this playlist.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register as receiver for set ringtone action
			IntentFilter filter = new IntentFilter("com.cyteNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyteNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register as receiver for playlist actions
			IntentFilter filter = new IntentFilter("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyteNia.Audio602318.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the playback UI
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on return; the status the manager last recorded
		// picks the action.
		if (playlistExpandable) {
			// The ad helper refreshes only on this path, when the playlist is expandable.
			AdHelper.refresh();
			// Any status other than EXPANDED or SAVED leaves the playlist as it is.
			PlaylistStatus status = Audio602318_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again; a saved one is reloaded if it is at most a
			// day old.
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist again
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it isn't too old
				loadPlaylist(EXPIRATION_PER_DAY_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onPause()
	{
		// The list position and playlist state are written on every pause, so they survive process
		// death.
		super.onPause();

		// Save the state of the list
		saveListState();

		// Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when a
		// recreation is under way.
		configChanging = false;
	}

	// Delayed-loading content ad
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// A save is skipped while the manager is saving or expanding; the expand requested in
			// expandPlaylist saves when it finishes.
			if (!Audio602318_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop background tasks
		if (cacheTask != null) {
			// The sync reads both services, so it is cancelled before they are unbound below.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from services
		if (serviceBound || serviceBinding) {
			// Unbinding covers a pending bind as well, and both flags are cleared so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Each receiver is unregistered and nulled so onStart registers a new one.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop the cached views
		titleView = null;
		// Dropping these makes the next lookup find the views again and stops progressUpdater,
		// which reschedules only while seekBar is non-null.
		seekBar = null;
		// Clears any refresh progress and a deferred progress request.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancel the pending background task and release references
		if (pendingTask != null) {
			// A task still running would call back into a destroyed activity, so it is cancelled
			// before super.onDestroy.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Returns the base class's retained object unchanged; only the flag is added here.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the track so it can be retrieved by the next instance
		if (pendingItem != null) {
			// Saved only when a track-info request is pending; onCreate treats its presence as a
			// load to restart.
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// Get the scroll position of the dialog scroll view
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				// The scroll offset is read live from the dialog so the reopened dialog lands at
				// the same place in the text.
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// These flags and the status text are restored in onCreate rather than in
		// onRestoreInstanceState.
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs through the playlist off the main thread and brings each tracked cache record in line
	 * with the files on disk and with what the player is doing; it returns whether anything
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio602318 activity;

		@Override
		protected final Object doInBackground(Object[] none)
		{
			// The local copy is only used for the null check; the loops below read
			// activity.playlist.
			Playlist playlist = activity.playlist;

			// Flag to determine if we need to update the UI
			boolean updateUi = false;

			// Without a playlist or a bound cache service nothing is checked, and the task reports
			// no change.
			if (playlist != null && activity.audioCacheService != null) {
				// Important settings
				boolean retainCachedTracks = CacheSettings.isCacheAvailable();
				boolean downloadFavorites = CacheSettings.isResumeQueuedEnabled();

				if (activity.audioService != null) {
					// Check whether the service plays this playlist and which track it plays
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentPlayingTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through all items in the playlist
					int trackCount = activity.playlist.getCount();
					// The cancel check on every pass lets syncCache or onStop stop the loop early;
					// a cancelled task does not reach onPostExecute.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						// Decides below whether a playing or streaming mark is stale and whether
						// the service's live state should be copied.
						final boolean isCurrentPlayingTrack = track.isSameAs(currentPlayingTrack);

						// Get the current database entry for this track
						if (activity.audioCacheService.isTracked(uri)) {
							// Only tracked URIs have a record to fix; untracked tracks still get
							// the live-state copy further down.
							CacheItem item = activity.audioCacheService.getItem(uri);
							if (item.cached) {
								// A track flagged as cached loses the flag when downloads are not
								// retained or its file is gone; for example, retention on but a
								// missing file clears it.
								if (!(retainCachedTracks && activity.cachedFileExists(item.fileName))) {
									// Cached tracks are no longer retained, or the file
									// doesn't exist. Remove the flag
									activity.audioCacheService.setDownloaded(uri, false);
									updateUi = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record without the cached flag gets the flag when
								// its file is kept and present; otherwise it drops back to NONE.
								if (retainCachedTracks && activity.cachedFileExists(item.fileName)) {
									// Make sure the track is flagged as never delete
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									// Remove the downloaded state
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								// Both outcomes change the record, so the list must be redrawn.
								updateUi = true;
							}

							// The record's state decides between resuming a queued download and
							// clearing a stale playing mark.
							CacheItem.CacheState state = item.state;
							// Queued tracks resume downloading only when that setting is on, and
							// only for remote tracks that are not live streams.
							if (downloadFavorites &&
									state == CacheItem.CacheState.QUEUED) {
								// Add to the download queue if this isn't a live stream
								if (track.isRemote() && !track.type.isLiveStream()) {
									// Downloads are keyed by the track URI, the same key used for
									// the cache records.
									activity.audioCacheService.downloadFile(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !isCurrentPlayingTrack)) {
								// This isn't the track being played, change the state to stopped
								activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
								// A record still marked playing or streaming for a track the
								// service is not playing now is set to STOPPED.
								updateUi = true;
							}
						}

						// Check the current audio service
						if (playingPlaylist && isCurrentPlayingTrack) {
							// The current track's record mirrors the service: streaming or playing
							// while playing, paused while paused; a stopped service leaves the
							// record as is.
							if (activity.audioService.isPlaying()) {
								// Check playing mode
								if (activity.audioService.isStreaming()) {
									// Streaming and local playback are recorded as different
									// states so the list can show which one is active.
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								updateUi = true;
							} else if (activity.audioService.isPaused()) {
								// Paused is recorded only for the track the service holds.
								activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
								updateUi = true;
							}
						}
					}
				} else {
					// No audio service
					int trackCount = activity.playlist.getCount();
					// Without a player only the file checks run; playback marks are not touched.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;

						// Same file reconciliation as above, repeated because this branch has no
						// playback information.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							if (item.cached) {
								if (!(retainCachedTracks && activity.cachedFileExists(item.fileName))) {
									activity.audioCacheService.setDownloaded(uri, false);
									updateUi = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (retainCachedTracks && activity.cachedFileExists(item.fileName)) {
									// Make sure the track is flagged as never delete
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								updateUi = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is boxed to a Boolean for the untyped AsyncTask result.
			return updateUi;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean returned from doInBackground.
			Boolean updateUi = (Boolean)result;
			// Cancellation is checked again because the activity may have moved on; the list must
			// still exist.
			if (!isCancelled() && updateUi && activity.recyclerView != null) {
				// Redraw the adapter data that's been updated
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Brings the cache records in line with the files and the player in the background
	private void syncCache()
	{
		// Only one sync runs at a time; the previous one is cancelled with interruption before a
		// new task is made.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// A new task each time, since an AsyncTask can execute only once.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		// Called after the cache service connects and after each adapter update, so both orderings
		// end with one sync.
		cacheTask.execute();
	}

	// #############################
	// ###                       ###
	// ###    Playlist Manager   ###
	// ###                       ###
	// #############################

	// Playlist download expiration
	private static final long EXPIRATION_PER_DAY_MILLIS = 24L * 60 * 60 * 1000;

	// Receiver to get actions back from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles replies from the playlist manager; LOADED and EXPANDED install the manager's
		 * current playlist, NOT_LOADED falls back to an expand, and ERROR only affects the refresh
		 * progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check for actions
			String action = intent.getAction();
			// A loaded playlist replaces the current one, keeps the saved modes, is synced to the
			// service and saved again.
			if ("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist if it plays the old one or none
				boolean playingFromService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().
						isSameAs(playlist));
				// The modes are read before the swap; the getters consult the saved preferences
				// first, so the new playlist takes the user's saved modes over any stored with it.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// The manager hands over the playlist through a static field rather than the
				// intent.
				Playlist newPlaylist = Audio602318_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Set the new playlist
					playlist = newPlaylist;
					// Overwrites the modes stored with the loaded playlist.
					Playlist.RepeatMode repeatMode = savedRepeatMode;
					playlist.repeatMode = repeatMode;
					Playlist.ShuffleMode shuffleMode = savedShuffleMode;
					playlist.shuffleMode = shuffleMode;

					// Done before the adapter update so the service, and the current index it
					// keeps, already match the new list.
					syncServicePlaylist(playlist);

					// Update the list and the icons
					updateRecyclerAdapter();
					// The icons are redrawn from the modes just applied.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the new playlist
					savePlaylist();

					// Sync the player's playlist with the activity's playlist
					if (playingFromService) {
						// When the service had no playlist or the old one, it is handed the new
						// object and restarted at position 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// Check to see if we need to start the blinker
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.startBlinking();
						}
					}
				}
			} else if ("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist - expand it
				expandPlaylist();
			} else if ("com.cyteNia.Audio602318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service gets the new playlist if it plays the old one or none
				boolean playingFromService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().
						isSameAs(playlist));
				// Same installation as the LOADED case but without saving, since the expand was
				// requested with SAVE_AFTER_EXPANDING.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// A null playlist leaves the current one in place; the progress is hidden either
				// way below.
				Playlist newPlaylist = Audio602318_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Set the new playlist
					playlist = newPlaylist;
					Playlist.RepeatMode repeatMode = savedRepeatMode;
					playlist.repeatMode = repeatMode;
					Playlist.ShuffleMode shuffleMode = savedShuffleMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Sync the player's playlist with the activity's playlist
					if (playingFromService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The expand is over whether or not a playlist arrived.
				hideRefreshAction();
			} else if ("com.cyteNia.Audio602318.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds the name of a PlaylistStatus constant.
				String status = intent.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							// Only a failed expand stops the refresh progress; loading and saving
							// errors change nothing here.
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	} // Audio602318.PlaylistManagerReceiver

	// Hands the new playlist to the service, keeping the playing track selected if possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Static preparation step called before the comparisons below.
				Playlist.prepare();
				// When the service's playlist does not match the activity's, its playing track is
				// located in the new playlist so the index carries over.
				if (!servicePlaylist.matches(playlist)) {
					// A service on a different playlist is left untouched and keeps playing its
					// own.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service plays another playlist
						return;
					}

					// Locate the playing track in the new playlist
					int position = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item actually
					// playing; otherwise the new playlist is searched by item and then by URI, so
					// a track moved from index 3 to 5 by an expand is found at 5.
					if (position == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							position = newPlaylist.indexOf(currentTrack);
							if (position == -1) {
								position = newPlaylist.indexOfSource(currentTrack.uri);
							}
						} else {
							position = -1;
						}
					}

					// If a match was found, update the index in the new playlist
					if (newPlaylist.isValidIndex(position)) {
						// An index of -1 or out of range leaves the new playlist's current index
						// as it was.
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes the service's playback state so the list shows it
				// correctly.
				newPlaylist.state = audioService.getState();
			}
			// Reached also when the service had no playlist at all; in both cases playback
			// restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Manually request an expand playlist
	private void expandPlaylist()
	{
		// Start the playlist manager for expanding the playlist in the background
		Intent expandIntent = new Intent("com.cyteNia.Audio602318.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio602318_PlaylistManager.class);

		// Hand the playlist manager an empty playlist with the current settings
		final Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		// The manager is seeded with an empty playlist carrying the same ID, load mode, modes and
		// owner as the one built in onCreate, and fills it from the resource arrays passed below.
		expander.playlistId = PLAYLIST_URL;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		final Playlist p = expander.build();
		// Set before startService so it is already in place when the EXPAND intent is delivered.
		Audio602318_PlaylistManager.setCurrentPlaylist(p);

		// Resource IDs, not the arrays, travel in the intent; the manager reads the arrays itself.
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio602318_track_files);
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio602318_track_titles);
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio602318_track_descriptions);
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio602318_track_types);
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves to PLAYLIST_FILENAME after expanding, which is why onStop skips its
		// own save while an expand runs.
		expandIntent.putExtra("com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The progress shows until an EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position, starts a cache sync, then consumes a pending auto-play if the service exists.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		// The activity is passed as context and as both listeners, so item clicks and context
		// menus come back to onItemClick and onCreateItemContextMenu.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio602318);
			// The adapter holds the playlist object itself; later replacements must go through
			// setPlaylist below.
			recyclerView.setAdapter(adapter);
		} else {
			// Set the updated playlist
			AudioListAdapter adapter =
					(AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		restoreListIndex();
		// A new playlist may change which records need fixing.
		syncCache();

		// Start the pending track if the service is stopped, or paused on another playlist
		if (playlist == null || audioService == null) {
			// Nothing to do
		} else {
			// The requested track starts only when the service is stopped, or paused on another
			// playlist, so something already playing is not interrupted; either way the request is
			// consumed.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				// isStopped and isPaused come from the service; a playing service keeps its track.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playPlaylistIndex(autoPlayTrack);
				}
				// Cleared even when nothing started, so the request never fires later.
				autoPlayTrack = -1;
				pendingAutoStart = false;
			} else if (pendingAutoStart) {
				boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				// Same rule as above, starting from index 0.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playPlaylistIndex(0);
				}
				pendingAutoStart = false;
			}
		}
	}

	// ##########################
	// ###                    ###
	// ###    Track Select    ###
	// ###                    ###
	// ##########################

	@Override
	public final void onItemClick(int position)
	{
		// Check selected position
		if (position < 0) {
			// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
			return;
		}

		// The same path as the play entry of the context menu.
		playPlaylistIndex(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playPlaylistIndex(int index)
	{
		if (playlist != null) {
			// The index is set before the item is looked up, so the list shows the selection even
			// if playback cannot start.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter =
				(AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is read through the adapter; a missing adapter or item stops here.
			item = (AudioItem)adapter.getItem(index);
		}
		if (item == null) {
			// Without an item there is nothing to play.
			return;
		}
		if (audioService == null) {
			return;
		}

		// Start the service
		audioService.setPlaylist(playlist);
		// Each play request starts at position 0 with resuming switched off.
		audioService.startPosition = 0;
		audioService.setResumeEnabled(false);
		// Playback is requested with startService rather than a bound call, so the service is
		// started as well as bound.
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.cyteNia.extra.TRACK_INDEX",
				index);
		// The service receives the index, not the item, so its playlist must be the one just set.
		startService(intent);

		// Forces setTrackTitle to look the view up again.
		titleView = null;

		// Bind to the service if needed
		if (!serviceBound) {
			// Reached when audioService is still set but the connection has dropped; the same
			// intent rebinds, and the connect callback refreshes the UI.
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the icon and the saved preferences, then
	 * shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Send the message to the player that the mode changed
		if (audioService != null) {
			// The service is told directly because it may play a playlist other than the
			// activity's.
			audioService.setRepeatMode(mode);
		}

		// Update the running playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the icon
		updateRepeatIcon(mode);

		// Store the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored, and getSavedRepeatMode reads it back with valueOf.
				edit.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the new mode is stored before the method
				// returns.
				edit.commit();
			}
		}

		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the shuffle flag on both playlists and reshuffles them when shuffling is switched on;
	 * switching to SEQUENTIAL only changes the flag here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Update the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Each switch to SHUFFLE reshuffles, giving a new order every time.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleService = true;
				if (playlist != null) {
					// When the service holds the same object or the same order, the activity's
					// shuffle above already reordered it; shuffling again would leave list and
					// player in different orders.
					shuffleService = !servicePlaylist.hasSameOrder(playlist);
				}
				// A service playlist in another order is shuffled separately.
				if (shuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the icon
		updateShuffleIcon(mode);

		// Update the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}

		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// See what we can find to determine the repeat mode
		Playlist.RepeatMode mode = getSavedRepeatMode();
		// The saved preference is checked first; it yields OFF when no mode was stored, so the
		// later fallbacks apply only without preferences.
		if (mode == null) {
			// Check player
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the final default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// See what we can find to determine the shuffle mode
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		// A null preference result falls through to the playlist, then the service.
		if (mode == null) {
			// Check player
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Playlist shared preference key
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Repeat mode
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * A named preferences file shared by the mode settings; the list position uses the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		return getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns OFF when nothing was saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Returns SEQUENTIAL when nothing was saved.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
					prefs.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	// ####################################
	// ###      End Track Select        ###
	// ####################################

	// Restores the saved list position
	private void restoreListIndex()
	{
		// getPreferences(0) opens a private preferences file named after this activity class.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// A missing index defaults to 0, the top of the list.
			int index = prefs.getInt(PREF_SCROLL_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Writes the list position and the playlist's state and current index to the activity's
	 * preferences.
	 */
	private void saveListState()
	{
		if (layoutManager == null) {
			return;
		}

		// Get the current index
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// With no completely visible row, such as an empty list, position 0 is saved.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		// Store the current list index with the preference key
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt(PREF_SCROLL_LIST_INDEX, listIndex);

				// Save the playlist state
				if (playlist != null) {
					// The state is stored by enum name together with the current index.
					edit.putString(PREF_PLAYER_STATE, playlist.state.name());
					edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before onPause finishes.
				edit.commit();
			}
		}
	}

	// Saved list state keys
	private static final String PREF_SCROLL_LIST_INDEX = "listIndex";
	/**
	 * Keys in the activity's own preferences file, written by saveListState and read by
	 * restoreListIndex.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate resources
		MenuInflater inflator = getMenuInflater();
		// Share and refresh are adjusted after inflation; the remaining items stay as inflated.
		inflator.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, sharing shows as a toolbar action with its icon.
		if (shareOptionEnabled) {
			// Always show the share option in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Don't show the share option
			menu.removeItem(R.id.share);
		}

		// Keep the refresh menu item to show the progress later
		if (needRefreshAction) {
			// Keeping the item lets showRefreshAction swap in the progress view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is shown now.
			if (startProgressWhenReady) {
				// The progress was requested before the menu existed
				showRefreshAction();
			}
		} else {
			// Without refresh, the stored item is cleared so showRefreshAction defers instead of
			// touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflator, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode submenu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem shuffleChild = shuffleSubMenu.findItem(shuffleId);
				if (shuffleChild != null) {
					shuffleChild.setChecked(true);
				}
			}
		}

		// Repeat mode submenu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				// OFF and any unlisted mode check the "off" entry.
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatChild = repeatSubMenu.findItem(repeatId);
				if (repeatChild != null) {
					repeatChild.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved first so it can be restored when the expanded
				// playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				// Get the now playing text
				String message = "";
				// The share text prefers what the service reports; otherwise the playlist's
				// current item; otherwise the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no-track placeholder is not shared.
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								nowPlaying);
					}

					// See if we have a current track
					AudioItem currentItem = audioService.getCurrentItem();
					// The URI is appended after a space when the item allows sharing it.
					if (currentItem != null && currentItem.shouldShareUri()) {
						// Add the track URI
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track the playlist's current item is described instead.
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				// An empty message falls back to the listening_to text with the app name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppColors.getAppName(this, stationId));
				}

				// Launch a Share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat entries need a playlist; without one the item goes on to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// The shuffle entries leave handled false, so the base class also sees them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Counts as handled even when no service is bound.
			case R.id.stop: {
				// If the player is running, stop it
				if (audioService != null) {
					// The stop request goes through startService with the service's own stop
					// action.
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// ###################################
	// ###                             ###
	// ###    Context Menu Handlers    ###
	// ###                             ###
	// ###################################

	private boolean isPlayingPlaylist()
	{
		// True only when both exist and the service holds the same playlist, which gates the
		// receiver and the prev and next buttons.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the per-track menu; each entry's item ID is the list position and its group ID
		// selects the action in onContextItemSelected.
		if (playlist == null) {
			return;
		}

		// Check the selected position
		if (!playlist.isValidIndex(position)) {
			// Out-of-range positions get no menu.
			return;
		}

		AudioItem item = playlist.getItem(position);

		String title;
		if (item != null) {
			title = item.title;
			menu.setHeaderTitle(title);
			// Track info is offered only for an existing item, since it needs the item's metadata.
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled) {
			// The ringtone entry needs a telephony device.
			if (hasTelephony()) {
				// The ringtone option needs telephony capabilities
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		// These playback and download entries are always added, whatever the track type.
		menu.add(GROUP_PLAYLIST_DOWNLOAD_AND_AUTOPLAY, position, 0, R.string.audio_context_menu_cache_and_play);
		menu.add(GROUP_PLAYLIST_DOWNLOAD, position, 0, R.string.audio_context_menu_cache);
		menu.add(GROUP_PLAYLIST_RESUME_DOWNLOAD, position, 0, R.string.audio_context_menu_resume_download);
		menu.add(GROUP_PLAYLIST_PLAY, position, 0, R.string.audio_context_menu_play);
		menu.add(GROUP_PLAYLIST_PLAY_THIS_TRACK_ONLY, position, 0, R.string.audio_context_menu_queue);
		menu.add(GROUP_PLAYLIST_PAUSE, position, 0, R.string.audio_context_menu_pause);
		menu.add(GROUP_PLAYLIST_STOP, position, 0, R.string.audio_context_menu_stop);
		menu.add(GROUP_PLAYLIST_REWIND, position, 0, R.string.audio_context_menu_reset);
		menu.add(GROUP_PLAYLIST_REMOVE_FROM_PHONE, position, 0, R.string.audio_context_menu_delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the selected position
		int position = item.getItemId();
		// Positions come from item IDs set in onCreateItemContextMenu; -1 is not a position, so
		// the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Each case acts on the track at that position and returns true; unknown groups go to the
		// base class.
		switch (item.getGroupId()) {
			case GROUP_TRACK_INFO: {
				// Show track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item must be set before showDialog, because onPrepareDialog reads
						// pendingItem to start the load.
						pendingItem = audioItem;
						// Shows the progress dialog; onPrepareDialog then starts the metadata
						// task.
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}

			case GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Ringtone-type actions first need the write-settings permission, then storage
					// permission, then call setRingtone.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(GROUP_RINGTONE,
								position);
					} else {
						requestStoragePermissionThenSet(GROUP_RINGTONE,
								position);
					}
				}
				break;
			}

			case GROUP_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(GROUP_NOTIFICATION,
								position);
					} else {
						requestStoragePermissionThenSet(GROUP_NOTIFICATION,
								position);
					}
				}
				break;
			}

			case GROUP_ALARM: {
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(GROUP_ALARM,
								position);
					} else {
						requestStoragePermissionThenSet(GROUP_ALARM,
								position);
					}
				}
				break;
			}

			case GROUP_SHARE: {
				if (shareMenuEnabled) {
					// Launch a Share intent
					Intent intent = null;
					// Sharing builds a plain-text ACTION_SEND intent from the track's now-playing
					// text.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String message = getNowPlayingText(currentItem);

							// getNowPlayingText wraps its text in listening_to, so this fallback
							// applies only when that result is empty.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppColors.getAppName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case GROUP_PLAYLIST_DOWNLOAD_AND_AUTOPLAY: {
				// Download the track and start playing it when the download completes
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// We can't cache items that don't exist, and we can't cache live streams
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Two request codes are taken, one per PendingIntent, so they do not
						// replace each other.
						int pendingIntentId = RequestCodes.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.cyteNia.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.cyteNia.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
						if (p != null) {
							// The play intent names the playlist, the manager's action prefix and
							// the title, so the service can restore the playlist when the download
							// finishes.
							playIntent.putExtra("com.cyteNia.extra.PLAYLIST_ID",
									p.id);
						}
						playIntent.putExtra("com.cyteNia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio602318_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.cyteNia.extra.TITLE", title);
						}
						// A service PendingIntent that loads the saved playlist from
						// PLAYLIST_FILENAME travels inside the play intent.
						Intent loadIntent = Audio602318_PlaylistManager.createLoadIntent(
								this,
								PLAYLIST_FILENAME);
						// Wraps the load intent so it can be fired later from another component.
						playIntent.putExtra("com.cyteNia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent,
										0));
						// The play intent is wrapped the same way and handed to the cache service
						// to fire after the download.
						PendingIntent playPendingIntent = PendingIntent.
								getService(this,
										pendingIntentId,
										playIntent,
										0);
						if (playPendingIntent != null) {
							final AudioCacheService svc =
									audioCacheService;
							if (svc != null) {
								// A bound cache service takes the request directly.
								svc.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								// The audio cache service isn't running, so start it with the download
								Intent startServiceIntent = new Intent(
										"com.cyteNia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startServiceIntent.putExtra(
										"com.cyteNia.extra.FROM_URI",
										audioItem.uri);
								startServiceIntent.putExtra(
										"com.cyteNia.extra.AUTOPLAY",
										true);
								startServiceIntent.putExtra(
										"com.cyteNia.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								// Without a bound cache service, starting it with the DOWNLOAD
								// action and the autoplay extras does the same job.
								startService(startServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case GROUP_PLAYLIST_DOWNLOAD: {
				// Add to the download queue
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only remote tracks that are not live streams can be cached.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						final AudioCacheService svc =
								audioCacheService;
						if (svc != null) {
							// Queues the download without any autoplay.
							svc.downloadFile(audioItem.uri);
						} else {
							// The audio cache service isn't running, so start it with the download
							Intent startServiceIntent = new Intent(
									"com.cyteNia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							startServiceIntent.putExtra(
									"com.cyteNia.extra.FROM_URI",
									audioItem.uri);
							startServiceIntent.putExtra(
									"com.cyteNia.extra.AUTOPLAY",
									false);
							startService(startServiceIntent);
						}
					}
				}
				break;
			}

			case GROUP_PLAYLIST_RESUME_DOWNLOAD: {
				// Resuming needs a bound cache service; with none, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
				break;
			}

			case GROUP_PLAYLIST_PLAY: {
				// Start playing this item
				playPlaylistIndex(position);
				// Both play entries take the same path as a plain item click.
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case GROUP_PLAYLIST_PLAY_THIS_TRACK_ONLY: {
				// Start playing this track
				playPlaylistIndex(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case GROUP_PLAYLIST_PAUSE: {
				// Pause the selected item if it is the current one
				if (audioService != null && playlist != null) {
					// Pause applies only when the selected row is the current track of the
					// playlist the service is playing.
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// isCurrentIndex compares the position with the playlist's current index.
					boolean isCurrentTrack = playingPlaylist && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						// Position and resume are reset before the pause, as before a play.
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}

			case GROUP_PLAYLIST_STOP: {
				// Stop the selected item if it is the current one
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = playingPlaylist && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}

			case GROUP_PLAYLIST_REWIND: {
				// Rewind the selected item
				if (audioService != null && playlist != null) {
					// Rewind also resets the cached file size.
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = playingPlaylist && playlist.isCurrentIndex(position);
					boolean refreshList = false;
					// The current track is also rewound in the player; other tracks only get their
					// cache record reset.
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						// seekTo(0) jumps to the start without stopping playback.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setFileSize(playlist.getItemSource(position), 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						// Non-current tracks need a bound cache service; without one nothing
						// changes and no redraw happens.
						audioCacheService.setFileSize(playlist.getItemSource(position), 0);
						refreshList = true;
					}
					if (refreshList) {
						// Refresh the list so the proper icon state appears
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case GROUP_PLAYLIST_REMOVE_FROM_PHONE: {
				// Delete the cached file
				if (playlist == null) {
					// Without a playlist there is no item to delete.
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// A bound cache service deletes directly; otherwise it is started with the
						// DELETE action and the URI.
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						// The service intent uses the application context.
						Intent startServiceIntent = new Intent("com.cyteNia.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						startServiceIntent.putExtra("com.cyteNia.extra.FROM_URI",
								audioItem.uri);
						startService(startServiceIntent);
					}
				}
				break;
			}

			default: {
				// Groups not built by this menu go to the base class.
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above, even one that changed nothing, reports the selection as
		// consumed.
		return true;
	}

	// Context menu groups
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Group IDs 1 to 3 also serve as permission request codes in onRequestPermissionsResult, so
	 * they must stay distinct from each other.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_PLAYLIST_DOWNLOAD_AND_AUTOPLAY = 11;
	private static final int GROUP_PLAYLIST_DOWNLOAD = 12;
	private static final int GROUP_PLAYLIST_RESUME_DOWNLOAD = 13;
	private static final int GROUP_PLAYLIST_PLAY = 14;
	private static final int GROUP_PLAYLIST_PLAY_THIS_TRACK_ONLY = 15;
	private static final int GROUP_PLAYLIST_PAUSE = 16;
	private static final int GROUP_PLAYLIST_STOP = 17;
	private static final int GROUP_PLAYLIST_REWIND = 18;
	private static final int GROUP_PLAYLIST_REMOVE_FROM_PHONE = 19;
	/**
	 * Dialog IDs for showDialog; each must differ from DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Requests the storage permission if we don't have it (saving the
	 * request type and track index), or sets the ringtone if we do.
	 * @param type Request type (context menu group)
	 * @param trackIndex Track index
	 */
	private void requestStoragePermissionThenSet(final int type, final int trackIndex)
	{
		// Save the request
		permissionRequestType = type;
		// The request is stored first so the dialog and permission callbacks can finish or clear
		// it.
		permissionRequestTrack = trackIndex;

		// Check if we have permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, the confirmation dialog explains the request before the
			// system prompt appears.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests with the stored type as request code, so the result
				// arrives in the matching case of onRequestPermissionsResult.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestType is read when the button is
										// pressed, not when the dialog is built.
										ActivityCompat.requestPermissions(Audio602318.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or cancelling clears the pending request.
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
				return;
			}
			// Without a rationale the system prompt appears at once, with the group as request
			// code.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}

		// Request the set ringtone action
		switch (type) {
			// With permission granted, the group selects the ringtone type.
			case GROUP_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case GROUP_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GROUP_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The request is finished, so the stored fields are cleared.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Shows a confirmation dialog.
	 * @param message  Dialog message
	 * @param onClick  Click handler for the buttons
	 * @param onCancel Cancel handler
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClick,
								   DialogInterface.OnCancelListener onCancel)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Permission request result
	 * @param requestCode  Passed back from the request
	 * @param permissions  Array of permissions
	 * @param grantResults Array of granted permission results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		// Request codes are the context-menu groups; a non-empty grantResults whose first entry is
		// granted sets the stored track.
		switch (requestCode) {
			case GROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track index comes from the stored field, set before the request was
					// made.
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case GROUP_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case GROUP_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared in every case, including codes handled by the base class, so a stale request
		// cannot resume later.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Asks the user to allow writing the system settings (saving the request type and
	 * track index).
	 * @param type         Request type (context menu group)
	 * @param trackIndex     Track index
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		// Save the request
		permissionRequestType = type;
		// Kept until onActivityResult resumes or clears them.
		permissionRequestTrack = trackIndex;

		// Show the alert dialog and wait for the user to grant permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user grants this app the
								// write-settings permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app's application ID for the
								// screen to target it.
								Uri packageUri = Uri.parse("package:com.cyteNia");
								intent.setData(packageUri);
								// Request code 50 is matched in onActivityResult.
								startActivityForResult(intent,
										50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling clears the pending request.
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	/**
	 * Checks to see if we have permission to write settings.
	 * @return TRUE if we have the ability to write settings
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 (M) the permission needs no runtime grant, so writing is assumed allowed.
		boolean canWriteData = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (!canWriteData) {
			// From API 23 on, Settings.System.canWrite reports the user's grant.
			canWriteData = Settings.System.canWrite(this);
		}
		return canWriteData;
	}

	/**
	 * Clears the pending request at once, then builds the dialog text on the main thread through
	 * the handler and shows the track-info dialog.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata)
	{
		// Clear the pending task
		pendingTask = null;
		// Cleared first, so a save after this point does not restart the load.
		pendingItem = null;

		// Show the dialog
		if (handler != null) {
			// The post moves the dialog work onto the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// Clear the progress dialog
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Set the dialog data
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// Uses the platform line separator; a song title is placed after a blank
						// line, so "Radio One" and "Song" give "Radio One", an empty line, then
						// "Song".
						String newline =
								System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The song title is added only when non-empty.
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero stream status shows as online, zero as offline.
						String available = getString(metadata.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						String max = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate,
								metadata.bitrate);
						// The metadata section has five lines: availability, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = available + newline +
								listeners + newline +
								peak + newline +
								max + newline +
								bitrateText;
					} else {
						// With no metadata the section text is empty, which hides it in
						// updateTrackDetails.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied, so those sections are hidden in
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Must be true before showDialog, since updateTrackDetails returns early
					// otherwise.
					showingTrackInfo = true;
					// onPrepareDialog then calls updateTrackDetails to fill the inflated view.
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewTrackHtml(String html)
	{
		// True for any non-null value different from the last saved one; a null lastHtml makes
		// every non-null value new.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Managed dialog ID for the info dialog, distinct from DIALOG_TRACK_INFO_PROGRESS.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * File name for getPrefs, used by the shuffle and repeat settings.
	 */
	private static final String SHARED_PREFS_KEY = "com.cyteNia.AudioActivity";

	/**
	 * Managed dialogs are created once per ID and cached by the activity; onPrepareDialog runs on
	 * each show, and removeDialog forces the next show to create a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView for updateTrackDetails and for saving
				// the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both closing paths clear the flag so a recreation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS: {
				// An indeterminate spinner shown while the metadata task runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						// Cancelling by the user stops the task, clears the request and removes
						// the dialog so the next request creates a fresh one.
						if (pendingTask != null) {
							// Cancel this request
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// Removed, not just dismissed, so the cached instance is discarded.
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		// For the progress dialog this starts the load, so a progress dialog restored after
		// recreation starts again with the pendingItem read in onCreate.
		super.onPrepareDialog(id, d);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				updateTrackDetails();
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS: {
				// Start reading the metadata of the pending track
				final AudioItem item = pendingItem;
				// With no pending item an error task is posted instead.
				if (item != null) {
					// Live streams read their metadata from HTML, and only when the URI differs
					// from lastHtml; otherwise the stored details are shown through
					// ShowTrackDetailsTask.
					if (item.type.isLiveStream()) {
						// Live stream: read the metadata from the HTML if it changed
						if (isNewTrackHtml(item.uri)) {
							// Kept as pending so a recreation during the load restarts it.
							pendingItem = item;
							// The listener receives the item so the result can be matched to it.
							HtmlMetadataTask task = new HtmlMetadataTask(new TrackDownloadListener(this, item));
							pendingTask = task;
							task.execute(item.uri);
							return;
						}
						// Posted so it runs after onPrepareDialog returns.
						if (handler != null) {
							handler.post(new ShowTrackDetailsTask(this, item));
						}
						return;
					}

					// Non-live tracks are read from a bundled asset or from the URI, and both
					// report to the same listener.
					pendingItem = item;
					MetadataTask.Listener callback = new TrackInfoLoadListener(this, item);
					// Asset items are opened from the APK.
					if (item.isAsset()) {
						// Read the metadata from the bundled asset
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						// The task is stored before execute so cancellation can reach it.
						pendingTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.assetFolder;
							// Asset paths get the playlist's asset folder in front: folder "music"
							// with URI "a.mp3" gives "music/a.mp3", while an empty or null folder
							// leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws IOException for a missing asset, handled below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							// A failed open ends the request and posts the error task, which
							// clears the progress dialog.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// Clear the progress dialog and say so
								handler.post(new TrackInfoErrorTask(this));
							}
							return;
						}
					}
					// Other tracks are read from their URI.
					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					pendingTask = task;
					task.execute(item.uri);
					return;
				}

				// No pending item
				if (handler != null) {
					// No pending item means nothing to load, so the error task is posted.
					handler.post(new TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	// Puts the track info into the info dialog's views
	void updateTrackDetails()
	{
		// Only a showing dialog with an inflated view is filled.
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}

		// Get object references
		TextView titleText =
				(TextView)trackInfoView.findViewById(R.id.title_text);
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText =
				(TextView)trackInfoView.findViewById(R.id.artist_text);
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText =
				(TextView)trackInfoView.findViewById(R.id.album_text);
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText =
				(TextView)trackInfoView.findViewById(R.id.year_text);
		View metadataHeading =
				trackInfoView.findViewById(R.id.shoutcast_heading);
		View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView metadataText =
				(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		View descriptionHeading =
				trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine =
				trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText =
				(TextView)trackInfoView.findViewById(R.id.description_text);

		// Initialize the dialog
		if (titleText != null) {
			// A missing or empty title shows the placeholder.
			if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
				titleText.setText(
						getString(R.string.track_has_no_title));
			} else {
				titleText.setText(
						trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
			}
		}

		// Each section's heading, divider and text are shown or hidden together, based on whether
		// its string is non-empty.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			// Make sure section is hidden
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			// Make sure section is hidden
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}

		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			// Make sure section is hidden
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (metadataHeading != null) {
				metadataHeading.setVisibility(View.VISIBLE);
			}
			if (metadataLine != null) {
				metadataLine.setVisibility(View.VISIBLE);
			}
			if (metadataText != null) {
				metadataText.setText(trackInfoShoutcast);
				metadataText.setVisibility(View.VISIBLE);
			}
		} else {
			// Make sure section is hidden
			if (metadataHeading != null) {
				metadataHeading.setVisibility(View.GONE);
			}
			if (metadataLine != null) {
				metadataLine.setVisibility(View.GONE);
			}
			if (metadataText != null) {
				metadataText.setVisibility(View.GONE);
			}
		}

		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				// Restore the scroll position of the dialog
				final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
				// The scroll view is looked up only when a description is shown.
				if (scrollView != null) {
					// Posted so the scroll runs after layout, once the text has a height.
					scrollView.post(new Runnable() {
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			// Make sure section is hidden
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
		}
	}

	// Ends the pending track-info request
	void cancelTrackInfoRequest()
	{
		// Only the references are cleared; the task itself is cancelled by the progress dialog's
		// cancel listener and by onDestroy.
		pendingTask = null;
		pendingItem = null;
	}

	// Opens the next info dialog at its top
	void resetTrackDetailsDialog()
	{
		// The next filled dialog scrolls to its top.
		trackInfoScrollY = 0;
	}

	// Result of the write settings screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened from requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the grant now present, the stored request continues to the storage
				// permission step.
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestStoragePermissionThenSet(permissionRequestType,
							permissionRequestTrack);
				}
			} else {
				// Without the grant the request is dropped.
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		// Every result also reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true if the device has telephony capabilities.
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony.
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Defaults to true; only PHONE_TYPE_NONE makes it false.
		boolean hasTelephony = true;
		if (tm != null) {
			int deviceType = tm.getPhoneType();
			// PHONE_TYPE_NONE marks a device without a phone radio.
			if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
				// This is a Wi-Fi-only device - we can't set ringtones
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound through the
	 * SetRingtoneService.
	 *
	 * @param trackIndex The track index
	 * @param ringtoneType   RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Check to see if we have external storage mounted
		if (!isExternalStorageMounted()) {
			// External storage must be mounted before a ringtone can be set; each failed check
			// shows a toast naming the ringtone type.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected track
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		// Out-of-range indexes leave the item null.
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot be set as sounds.
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else {
			// Without telephony only the ringtone type is refused; notification and alarm sounds
			// still proceed.
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				// This is a Wi-Fi-only device and can't set a ringtone
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			} else {
				// The service receives the item, the playlist's asset folder and the type.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_ITEM", audioItem);
				serviceIntent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				serviceIntent.putExtra("com.cyteNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				// The outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
				startService(serviceIntent);
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringTypeName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				ringTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringTypeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				ringTypeName = getString(R.string.ringtone);
				break;

			default:
				// Callers pass only the three RingtoneManager types; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringTypeName;
	}

	/**
	 * Determines whether the external storage is mounted.
	 * @return true when the external storage is mounted, false otherwise.
	 */
	private static boolean isExternalStorageMounted()
	{
		// Mounted means MEDIA_MOUNTED exactly; read-only media does not count.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns the now playing text for the specified track.  If the item is null,
	 * the text is built from an empty string.
	 *
	 * @param item The audio item
	 * @return Now playing text
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// Get the text
		String text = "";
		// A null item gives listening_to with an empty string.
		if (item != null) {
			String title = item.title;
			// Without a title the URI is used, and nothing when the URI is empty too.
			if (title == null || title.length() <= 0) {
				// No title, use the URI
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			} else {
				// Add the metadata tags
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				// The tags go in parentheses in artist, album, year order, joined by ", ": title
				// "Song", artist "A" and year "1999" give "Song (A, 1999)".
				boolean addArtist = artist != null && artist.length() > 0;
				boolean addAlbum = album != null && album.length() > 0;
				boolean addYear = year != null && year.length() > 0;
				// Only non-empty tags count; with none, no parentheses are added.
				if (addArtist || addAlbum || addYear) {
					title += " (";
					if (addArtist) {
						title += artist;
						if (addAlbum) {
							title += ", " + album;
						}
						if (addYear) {
							title += ", " + year;
						}
					} else if (addAlbum) {
						title += album;
						if (addYear) {
							title += ", " + year;
						}
					} else if (addYear) {
						title += year;
					}
					title += ")";
				}

				// Add the track URI
				if (item.shouldShareUri()) {
					// A space separates the URI from the title.
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
		}

		// Every result passes through the listening_to format string.
		String nowPlayingText = getString(R.string.listening_to, text);
		return nowPlayingText;
	}

	@Override
	public void onClick(View target)
	{
		// Check for null
		if (target == null) {
			return;
		}

		// Get the target ID
		int id = target.getId();
		// Play hands the playlist to the service and plays its current index, or index 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Hand the playlist to the service
				audioService.setPlaylist(playlist);
				// Position 0 as in every play request.
				audioService.startPosition = 0;

				// Play the current track of the playlist
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The player type matches the one used when binding.
				intent.putExtra("com.cyteNia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cyteNia.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause the current track
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// If the player is running, stop it
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track; otherwise only the list's
			// current index moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// Go back to the previous track
				playlist.moveToPrevious();
				// The adapter is redrawn so the new current row shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous, with a manual advance when the service is elsewhere.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// Advance to the next track as a manual track change
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Logic for the shuffle button
			String message;
			// The button toggles between SEQUENTIAL and SHUFFLE, showing the toast for the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// Logic for the repeat button
			String message;
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;

				default:
					break;
			}
		}
	}

	private void showRefreshAction()
	{
		// The refresh item shows the progress layout as its action view.
		if (refreshMenuItem != null) {
			// Show the refresh progress
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Without the item the request is kept for onCreateOptionsMenu.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			// Hide the refresh progress
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Also drops any deferred request, so a later menu creation does not show progress.
		startProgressWhenReady = false;
	}

	// ############ Receivers ##########

	/**
	 * Receiver for changes in the player's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the player's broadcasts into the control bar, but only while the player holds
		 * this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Read before the playlist check; unknown actions fall through without effect.
			String action = intent.getAction();

			// Ignore the player while it doesn't play this playlist
			if (!isPlayingPlaylist()) {
				// Broadcasts about another playlist leave this screen unchanged.
				return;
			}

			// The state extra holds a PlaybackState constant name; Enum.valueOf throws for an
			// unknown or missing name.
			if ("com.cyteNia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cyteNia.extra.STATE");
				// The player type is read but does not change the handling.
				intent.getIntExtra("com.cyteNia.extra.PLAYER_TYPE", 0);

				// Action based on state
				AudioService.PlaybackState newState =
						AudioService.PlaybackState.valueOf(state);
				// Each state sets the title, buttons, seek bar and time display; the list is
				// redrawn for every state at the end.
				switch (newState) {
					// Preparing shows pause and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// true shows the pause button while this playlist is the player's.
						setPlayButtonVisible(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// A full refresh also restarts the progress updater.
					case Playing:
						updatePlaybackUi();
						setPlayButtonVisible(true);
						startBlinking();
						break;

					// Paused shows play and makes the current time blink.
					case Paused:
						setPlayButtonVisible(false);
						if (blinker != null) {
							blinker.startBlinking();
						}
						break;

					// The seek bar is looked up again because onStop may have dropped it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonVisible(false);
						startBlinking();
						// Clear the title unless it shows that there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The title is cleared unless it shows the no-track placeholder.
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Redraw the adapter data that's been updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawn so row icons follow the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cyteNia.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and the current time
				if (seekBar != null) {
					// Position updates need the seek bar; they are dropped while it is null.
					int seekPosition = intent.getIntExtra("com.cyteNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormatter.format(seekPosition);
					setCurrentTime(text);
				}
			} else if ("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Track meta data changed - update the title panel
				String metadata = intent.getStringExtra("com.cyteNia.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder.
				if (metadata == null || metadata.length() == 0) {
					metadata = getString(R.string.no_track);
				} else {
					// Clear the text while the player is stopped
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						// While stopped, the text is blanked unless the placeholder is already
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							metadata = "";
						}
					}
				}
				setTrackTitle(metadata);
			} else if ("com.cyteNia.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String message = intent.getStringExtra("com.cyteNia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	} // Audio602318.AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for ringtone set messages.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone broadcasts are accepted and neither changes any state here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Matches the actions registered in onStart.
			String action = intent.getAction();
			if ("com.cyteNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cyteNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Playlist file and path
	private static final String PLAYLIST_FILENAME = "Audio602318_playlist.json";
	/**
	 * The playlist ID used by both the resource-built and the expanded playlist.
	 */
	private static final String PLAYLIST_URL = "Audio602318/playlist_2";

	/**
	 * Updates the playback UI from the service state.
	 */
	private void updatePlaybackUi()
	{
		// Sync UI to service state
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up on every call and the whole control bar is synced from the
		// service.
		if (seekBar != null) {
			// Controls are enabled only while the service plays this playlist; otherwise the bar
			// shows no track.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar range is the track duration as the service reports it.
					seekBar.setMax(audioService.getDuration());

					// Set the title text
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when no title view exists yet or none or the
						// placeholder is showing, so a live title is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seek bar and time display
					int position = audioService.getCurrentPosition();
					// -1 means no position yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int max = audioService.getDuration();
					if (max != -1) {
						setTotalTime(TimeFormatter.format(max));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater runs again in one second while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; programmatic setProgress calls have fromUser
						// false, so broadcast updates do not feed back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Shows pause while playing and play otherwise.
				setPlayButtonVisible(audioService.isPlaying());
			} else {
				// Disable the seek bar and show that there is no track
				seekBar.setEnabled(false);
				// With no track from this playlist the bar resets and the adapter is redrawn.
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// The placeholder title is what later checks compare statusText against.
				setTrackTitle(getString(R.string.no_track));
				startBlinking();

				// Redraw the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long expirationMillis)
	{
		// Load the saved playlist if it isn't older than the given age
		Intent loadIntent = new Intent("com.cyteNia.Audio602318.PlaylistManager.action.LOAD", null,
				this, Audio602318_PlaylistManager.class);
		// The file name and the maximum age let the manager decide between LOADED and NOT_LOADED.
		loadIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The age is sent as a long in milliseconds, such as one day, 86,400,000 ms.
		loadIntent.putExtra("com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expirationMillis);
		startService(loadIntent);
	}

	/**
	 * Asks the manager to write the current playlist to PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		// Save the playlist through the playlist manager
		Intent saveIntent = new Intent("com.cyteNia.Audio602318.PlaylistManager.action.SAVE", null,
				this, Audio602318_PlaylistManager.class);
		// The static handoff below carries the playlist itself.
		saveIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand the playlist to the manager
		Audio602318_PlaylistManager.setCurrentPlaylist(playlist);
		// The manager reads the playlist set just before this call.
		startService(saveIntent);
	}

	/**
	 * true shows pause and hides play, but only while the service plays this playlist; any other
	 * case shows play.
	 */
	private void setPlayButtonVisible(boolean wantVisible)
	{
		// Update playing/paused/stopped buttons
		boolean isPlaying = wantVisible && isPlayingPlaylist();

		// Play button
		if (playButton == null) {
			// Looked up lazily so the method works before onCreate's lookup.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons ends up visible.
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Update the shuffle indicator
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		// The button may be absent from the layout.
		if (imageButton != null) {
			switch (shuffleMode) {
				// Off restores the shuffle icon in the accent color.
				case SEQUENTIAL: {
					Drawable ic_shuffle =
							getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(ic_shuffle);
					imageButton.setColorFilter(toolbarAccentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				// On keeps the icon and tints it with the main color.
				case SHUFFLE:
					imageButton.setColorFilter(toolbarColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default: {
					Drawable ic_shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(ic_shuffle);
					imageButton.setColorFilter(toolbarAccentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// Update the repeat indicator
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			// Off and unknown modes use the repeat icon in the accent color.
			switch (repeatMode) {
				case OFF: {
					Drawable ic_repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(ic_repeat);
					view.setColorFilter(toolbarAccentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				// Single-track repeat uses its own icon.
				case ONE_TRACK: {
					Drawable ic_repeat_one = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(ic_repeat_one);
					view.setColorFilter(toolbarColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				// All-track repeat uses the plain icon in the main color.
				case ALL_TRACKS: {
					Drawable ic_repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(ic_repeat);
					int color = ThemeUtils.getColor(this,
							R.attr.colorPrimary);
					view.setColorFilter(color);
					view.setColorFilter(toolbarColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable ic_repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(ic_repeat);
					view.setColorFilter(toolbarAccentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Updater for the progress bar
	private Runnable progressUpdater = new Runnable() {
		// Repeats every 1000 ms while the service is playing, stopping once playback ends or
		// onStop drops the seek bar.
		@Override
		public final void run()
		{
			// Without a service or seek bar it stops without rescheduling.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTime(text);
					} else {
						// ProgressBar clamps a negative progress to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Rescheduled only while playing, so a pause ends the loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Shows a message in a single reused toast
	private void showToast(String message)
	{
		// Empty messages show nothing.
		if (message != null && message.length() > 0) {
			// One toast is reused so rapid shuffle or repeat taps replace the text instead of
			// queueing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Looked up lazily and kept.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		// The view found here is also the one the blinker toggles.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so state saving and the no-track
		// checks still see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Resets the blinker and makes the current time visible
	private void startBlinking()
	{
		// Stops the blinker and leaves the current time shown; nothing happens before the view is
		// found.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stopBlinking();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Whether the cached file with the given name exists
	private boolean cachedFileExists(String fileName)
	{
		// False when there is no cache service or the name is null or empty; otherwise the cache
		// service resolves the name to a path checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

}
