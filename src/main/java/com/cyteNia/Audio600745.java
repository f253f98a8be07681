/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService keeps a record of each track's download. The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, loaded from or expanded into a
 * JSON file by the Audio600745_PlaylistManager service. That service's results arrive as local
 * broadcasts to PlaylistManagerReceiver and are then synced into the playback service. onStart
 * binds both services and registers three receivers, and onStop saves an expandable playlist and
 * undoes each of those, so the service and receiver fields hold live values only between those two
 * calls. Shuffle and repeat modes live in shared preferences, and row context menus start ringtone
 * setting through a chain of permission steps, cache downloads and an asynchronous track-metadata
 * lookup shown in managed dialogs.
 */
package com.cyteNia;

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
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * row context-menu requests from AudioListAdapter.
 */
public class Audio600745 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Context menu group ids
    private static final int SECTION_SET_RINGTONE = 1;
    /**
     * These group ids choose the action in onContextItemSelected, while each menu item's id
     * carries the track index; they need only be distinct, because they are case labels of one
     * switch.
     */
    private static final int SECTION_SET_NOTIFICATION = 2;
    private static final int SECTION_SET_ALARM = 3;
    private static final int SECTION_SHARE = 4;
    private static final int SECTION_TRACK_INFO = 6;
    private static final int SECTION_CACHE_STREAM = 11;
    private static final int SECTION_CACHE_TRACK = 12;
    private static final int SECTION_CANCEL_CACHE = 13;
    private static final int SECTION_PLAY = 14;
    private static final int SECTION_QUEUE = 15;
    private static final int SECTION_PAUSE = 16;
    private static final int SECTION_STOP = 17;
    private static final int SECTION_RESET_PLAYLIST = 18;
    private static final int SECTION_CLEAR_CACHE = 19;
    // Dialog ids
    static final int SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. They share values with the context-menu groups
     * above, which does no harm because the two sets are only compared in separate switches.
     */
    static final int PROGRESS_GETTING_TRACK_INFO = 3;
    private static boolean defaultEnabled = true;
    /**
     * One NavigationRules instance is shared by every instance of this activity and answers
     * isParentReachable.
     */
    private static AndromoActivity.NavigationRules parentChecker = new AndromoActivity.NavigationRules();
    /**
     * -1 marks the application-name resource as not yet resolved. onCreate fills it from AppColors
     * once, and the share actions use it to build a fallback message.
     */
    int appNameRes = -1;
    /**
     * At most one reconciliation task is tracked here: updateCacheStates cancels the previous one
     * before starting another, and onStop cancels and drops it.
     */
    private Audio600745.CacheUpdateTask cacheTask;
    private int swatchColor;
    /**
     * Last text written to the track-title view, kept even when the view isn't found. It is saved
     * across recreation, and comparing it with the no_track string decides whether later updates
     * replace or blank the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Root of the track-info dialog's content, replaced each time onCreateDialog builds that
     * dialog; refreshTrackInfo fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in the bundle and applied by a
     * posted scrollTo in refreshTrackInfo; showTrackInfo and prepareTrackInfo reset it to 0 so a
     * new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the info dialog between showTrackInfo filling
     * them and refreshTrackInfo drawing them. They are stored in the bundle so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is non-null from the context-menu choice until the
     * lookup ends or is cancelled, and it is saved in the bundle so onCreate can tell that a
     * lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running for pendingItem; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask pendingTask;
    /**
     * A live-stream URI equal to this value skips the HTML metadata lookup in onPrepareDialog and
     * shows empty metadata instead. The value is carried across recreation under its bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null until the menu exists, or when the menu
     * has no refresh entry; showRefreshItem swaps its icon for a progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed, so that
     * onCreateOptionsMenu can replay it; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. OK and cancel clear it, and when
     * onCreate finds it set it passes 0 instead of the usual playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which both sides work on that one object.
     */
    private Playlist playlist;
    private AudioCacheApi pendingJob;
    /**
     * Views looked up lazily with findViewById; onStop drops seekBar and trackTitleView so that
     * the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingRequestArg, carries the chosen action (1 ringtone, 2 notification, 3
     * alarm) and the track index through the permission dialogs and the settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the shown message
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Colour for most controls and for an active mode indicator; applyColors replaces both tints
     * from the toolbar theme or from the swatch.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * True from bindService until the unbind in onStop. It stops onStart from binding twice while
     * a connection is pending, and it lets onStop unbind even when onServiceConnected never
     * arrived.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread and can touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is started once both
     * playlist and service are ready and then reset to -1; -1 means no auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback-service connection. On connect it refreshes the controls, reconciles the local
     * playlist with the one the service already holds, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through its serviceRef; the null checks below cover
            // a reference that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            // A service already paused on this playlist restarts the blinking time label, matching
            // how the Paused broadcast is handled.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                blinker.startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist svcList = audioService.getPlaylist();
                if ((svcList != null) && (svcList.getCount() != 0)) {
                    // When the service's non-empty list is the same playlist, the activity adopts
                    // that instance and gives it to the adapter, so the rows show the service's
                    // current track and order. When it is a different playlist, the service keeps
                    // its own list.
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    // With no list, or an empty one, in the service, the local playlist becomes
                    // the service's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Auto-play happens here or in updatePlaylistAdapter, whichever first sees both
                // playlist and service. An explicit track index wins over the first-track flag,
                // and both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode may fall
            // back to the service, which is now reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Bound cache service, null until the first connection. CacheUpdateTask and the cache menu
     * actions read it, and several actions start the service by intent instead when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so a failed bind stays false and onStart tries again on the
     * next start.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects a cache by file name, then loads and merges a second file named after this
            // activity, before the per-track reconciliation runs.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio600745_cache.dat");
            // The cache service has just become available, so the per-track cache states can now
            // be checked.
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingJob = null;
        }
    };
    // Toggles the current time label on each tick while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The flag holds the state for the current tick and then flips, so successive
                // ticks alternate between shown and hidden.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service, and reposts itself every 1000 ms while
     * the service reports playing. A pause, a stop or a missing seek bar ends the chain, and
     * refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service reference there is nothing to read and nothing is reposted.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. setProgress clamps that value to the bar's
                // minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeCurrent(time);
                } else {
                    seekBar.setProgress(position);
                    String time = "0:00";
                    setTimeCurrent(time);
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600745_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three receivers use local broadcasts, so the manager is obtained here, before
        // onStart registers them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio600745_activity_title);
        // The music controls are inflated from a stub; if the stub isn't in the layout, the
        // control lookups below simply find nothing.
        ViewStub _viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (_viewStub != null) {
            _viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
            // of taking one from the stub.
            _viewStub.setInflatedId(-1);
            View _layout = _viewStub.inflate();
            if (_layout == null) {
                _viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton _button = (ImageButton) findViewById(R.id.prev);
        if (_button != null) {
            _button.setOnClickListener(this);
        }
        _button = (ImageButton) findViewById(R.id.next);
        if (_button != null) {
            _button.setOnClickListener(this);
        }
        _button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (_button != null) {
            _button.setOnClickListener(this);
        }
        _button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (_button != null) {
            _button.setOnClickListener(this);
        }
        // The layout must contain the RecyclerView, since it is used without a null check. A fixed
        // size lets it skip re-measuring itself when its rows change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved once; a value that is already set is kept.
        if (appNameRes == -1) {
            appNameRes = AppColors.getAppNameRes(this);
        }
        boolean waitForPlaylist = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means a metadata lookup was
        // interrupted, so the playlist load below passes 0 instead of the usual age limit.
        if (savedInstanceState != null) {
            boolean val = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = val;
            String saved = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = saved;
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;
            if (pendingItem != null) {
                waitForPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title to the track-title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can name a track to start once playlist and service are ready;
            // -1 is the default when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so after a fresh launch only an explicit AutoPlayTrack index
        // starts playback.
        autoPlayFirst = false;
        // When the playlist manager is idle, the playlist is set up here. Otherwise its pending
        // work reports back through PlaylistManagerReceiver.
        if (!Audio600745_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600745_track_types, R.array.Audio600745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86,400,000 ms, that is 24 × 60 × 60 × 1000, or one day. It
                // becomes 0 when the info dialog is showing or a lookup was interrupted, and the
                // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !waitForPlaylist ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built synchronously from the resource
                // arrays, with the stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.playlistId = "Audio600745/playlist_0";
                pl = pl.fromResources(this, R.array.Audio600745_track_files, R.array.Audio600745_track_titles, R.array.Audio600745_track_descriptions, R.array.Audio600745_track_types);
                pl.loadMode = Playlist.LoadMode.AUTOMATIC;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = getRepeatMode();
                pl.ownerClass = getClass().getName();
                playlist = pl.build();
                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start the expandability flags are computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600745_track_types, R.array.Audio600745_track_files);
            }
            // Shows refresh progress while the manager is expanding; the spinner goes away on
            // PLAYLIST_EXPANDED or on ERROR_EXPANDING.
            if (Audio600745_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    private void applyColors(int normalColor) {
        // -1 requests the theme's text colour. Because -1 is also the int value of opaque white,
        // passing that colour explicitly takes this branch as well. If the theme can't be
        // resolved, the previous normalTint stays.
        if (normalColor == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeId));
            }
        } else {
            normalTint = normalColor;
        }
        // activeTint starts as normalTint, so the two stay equal when the theme can't be resolved.
        activeTint = normalTint;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The theme's secondary colour, computed with normalTint as its second argument, tints
            // the shuffle and repeat indicators below.
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.applyTheme(this, themeId), normalTint);
        }
        // Every control is optional in the layout, so each one is tinted only if it is found.
        ImageView _playImage = (ImageView) findViewById(R.id.play);
        if (_playImage != null) {
            _playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        _playImage = (ImageView) findViewById(R.id.pause);
        if (_playImage != null) {
            _playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView _textView = (TextView) findViewById(R.id.track_title);
        if (_textView != null) {
            _textView.setTextColor(normalTint);
        }
        _textView = (TextView) findViewById(R.id.time_current);
        if (_textView != null) {
            _textView.setTextColor(normalTint);
        }
        _playImage = (ImageView) findViewById(R.id.prev);
        if (_playImage != null) {
            _playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        _playImage = (ImageView) findViewById(R.id.next);
        if (_playImage != null) {
            _playImage.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        _playImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (_playImage != null) {
            _playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        _playImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (_playImage != null) {
            _playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        _textView = (TextView) findViewById(R.id.time_total);
        if (_textView != null) {
            _textView.setTextColor(normalTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLight, int textTint) {
        // -1 means no swatch and leaves the controls' background unchanged. The text tint is
        // passed on either way, so a tint of -1 falls back to the theme.
        if (swatchLight != -1) {
            swatchColor = swatchLight;
            LinearLayout _layout = (LinearLayout) findViewById(R.id.music_controls);
            if (_layout != null) {
                _layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textTint);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onStart() {
        // Binding uses the START action and player type 0. onServiceConnected completes the setup,
        // so on a first start audioService can still be null when this method finishes.
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.cyteNia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and its flag takes the result of bindService.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // it, so registration stays paired with onStart and onStop.
        if (audioServiceReceiver == null) {
            // The service reports state, now-playing text, position, track changes and errors
            // through these actions, all of them handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cyteNia.broadcast.STATE_CHANGED");
            filter.addAction("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyteNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyteNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyteNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyteNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyteNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist-manager results: loaded, not loaded, saved, expanded or failed.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyteNia.Audio600745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service reference is present now. A reference from an
        // earlier binding is still in the field; with none, the idle state shows until
        // onServiceConnected refreshes again.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An expanded status triggers a new
        // expansion, a saved status reloads the file with the one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio600745_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the current track are stored on every pause so that
        // restoreListIndex can return to them.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio600745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also interrupts the worker thread. The cancelled task's loop ends at its
        // next isCancelled check, and its onPostExecute doesn't run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind still in progress, so the connection is released even when
        // onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping trackTitleView makes refreshPlayerState rewrite the title on the next start,
        // since its title condition tests for a null view.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any pending request to show it.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {

        // The metadata lookup is cancelled before the activity's fields are released.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are read back in onCreate and must match them exactly.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog, and only while it is showing. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null) {
                trackInfoScrollY = svView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the resource arrays; the result
        // arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
        Intent intent = new Intent("com.cyteNia.Audio600745.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600745_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.playlistId = "Audio600745/playlist_0";
        pl.loadMode = Playlist.LoadMode.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.ownerClass = getClass().getName();
        // The manager's current playlist is set through its static setter before the service is
        // started. Here it carries only the id, load mode, shuffle and repeat modes, and owner
        // class.
        Audio600745_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600745_track_files);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600745_track_titles);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600745_track_descriptions);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600745_track_types);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio600745_playlist.json");
        // Asks the manager to write the expanded list to the JSON file afterwards, the same file
        // that loadPlaylist and savePlaylist name.
        intent.putExtra("com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    private void updatePlaylistAdapter() {
        // Before onCreate has found the RecyclerView there is nothing to update.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls hand the new playlist to the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600745));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every playlist change is followed by a scroll restore and a cache reconciliation.
        restoreListIndex();
        updateCacheStates();
        boolean isEnabled = (playlist != null) && (audioService != null);
        if (isEnabled) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts the track only when the service is stopped, or paused on
                // another playlist, so a track paused on this playlist isn't restarted.
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, both flags stay as they are.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Brings the cache's record of each track in line with the files and the player, in the
     * background.
     */
    private void updateCacheStates() {
        // Only one reconciliation runs at a time: a task still working from older state is
        // cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        // The task reads the playlist and both services through this reference from its worker
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void playTrack(int index) {
        // The index is stored in the playlist first, even if the row lookup below then fails.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The row is read from the adapter, so playlistView must already exist; an index with no
        // item stops here.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Without a service reference nothing plays, though the index set above still stands.
        if (audioService != null) {
            // The service takes this activity's playlist and starts at offset 0 with resume
            // switched off; the play intent then names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.cyteNia.extra.TRACK_INDEX", index);
            startService(play);
            // Dropping the cached title view makes refreshPlayerState rewrite the title for the
            // new track.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared with any other activity that opens the same file; it holds the REPEAT_MODE and
        // PLAYLIST_MODE keys.
        SharedPreferences prefs = getSharedPreferences("com.cyteNia.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, in
        // that order. A menu choice passes null and shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so loadRepeatMode sees the new value at once.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Choosing SHUFFLE reorders the local list; choosing SEQUENTIAL only changes the mode
        // field and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        } else {
            svcList = null;
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isCurrent = false;
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports that its
                    // order differs from the local list; with no local playlist it is reshuffled
                    // outright.
                    isCurrent = !svcList.hasSameOrder(playlist);
                } else {
                    isCurrent = true;
                }
                if (isCurrent) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, then the service, then OFF are consulted only
        // when loadRepeatMode returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF. A stored name that isn't a RepeatMode constant makes valueOf
        // throw IllegalArgumentException, and null prefs give null so that getRepeatMode falls
        // back.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same pattern as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    private void restoreListIndex() {
        // These are per-activity preferences, separate from the shared
        // "com.cyteNia.AudioActivity" file used for modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // With no saved index the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is saved. NO_POSITION, returned when no row is
            // fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state and current index are stored alongside the scroll
                        // index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // An enabled share action is pinned to the action bar with a share icon; a disabled one is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists. A spinner request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the submenus tick the entries that match the current modes. For
        // example, ALL_TRACKS ticks repeat_mode_all, and any shuffle mode other than SEQUENTIAL
        // ticks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int idRes = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(idRes);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int idRes = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        idRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idRes = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(idRes);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry shows the no_current_track message without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then starts a fresh expansion that shows the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // The shared text prefers the service's current track: its now-playing text,
                // unless that equals the no_track string, followed by the track's URI when the
                // item allows sharing it. For title T and URI U, the text is listening_to applied
                // to T, then a space and U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildNowPlayingText(track);
                }
                // With nothing to describe, the message names the application instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the stop action to the service class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the local playlist both exist and the service holds the
        // same playlist; many control updates depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // Every item uses the track index as its item id and a SECTION group as its action; an
        // invalid index gives an empty menu.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the index resolves to an item.
                menu.add(SECTION_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with phone capability as well as the feature flag.
            if (ringtoneEnabled && isPhone()) {
                menu.add(SECTION_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SECTION_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SECTION_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SECTION_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache, play, queue, pause, stop, reset and delete entries are added for every
            // track, and their handlers check whether each one applies.
            menu.add(SECTION_CACHE_STREAM, index, Menu.NONE, R.string.audio_context_menu_cache_and_play);
            menu.add(SECTION_CACHE_TRACK, index, Menu.NONE, R.string.audio_context_menu_cache);
            menu.add(SECTION_CANCEL_CACHE, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(SECTION_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(SECTION_QUEUE, index, Menu.NONE, R.string.audio_context_menu_queue);
            menu.add(SECTION_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(SECTION_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(SECTION_RESET_PLAYLIST, index, Menu.NONE, R.string.audio_context_menu_reset);
            menu.add(SECTION_CLEAR_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int arg = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (arg == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SECTION_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions first need permission to write system settings. If that is
                    // granted they go straight to the storage-permission step; otherwise the
                    // settings screen is shown and onActivityResult resumes the chain. Codes 1, 2
                    // and 3 mean ringtone, notification and alarm throughout.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, arg);
                    } else {
                        requestWriteSettingsPermission(1, arg);
                    }
                }
                break;
            case SECTION_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, arg);
                    } else {
                        requestWriteSettingsPermission(2, arg);
                    }
                }
                break;
            case SECTION_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, arg);
                    } else {
                        requestWriteSettingsPermission(3, arg);
                    }
                }
                break;
            // Shares the description of the chosen track, falling back to a message that names the
            // application. A missing playlist or item gives an error toast and no share.
            case SECTION_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(arg);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case SECTION_PLAY:
                playTrack(arg);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Queue starts the track just as Play does.
            case SECTION_QUEUE:
                playTrack(arg);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing.
            case SECTION_PAUSE:
                if (audioService != null) {
                    boolean currentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(arg)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case SECTION_STOP:
                if (audioService != null) {
                    boolean currentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(arg)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track of the playing playlist, Reset rewinds the service to 0 and
            // zeroes the track's recorded file size in the cache. For any other track only the
            // size is zeroed, which needs a bound cache service. The rows are redrawn whenever
            // either happened.
            case SECTION_RESET_PLAYLIST:
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(arg)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setFileSize(playlist.getItemSource(arg), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setFileSize(playlist.getItemSource(arg), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; with none, it does nothing.
            case SECTION_CANCEL_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(arg);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deleting the cached copy goes through the bound service, or through a DELETE intent
            // when the service isn't bound.
            case SECTION_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(arg);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.cyteNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyteNia.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case SECTION_CACHE_STREAM:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(arg);
                    // Cache-and-play applies only to remote tracks that aren't live streams.
                    if ((trackItem != null) && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent that the cache service can
                        // fire later. Separate request codes from RequestCodes.next keep the play
                        // and load PendingIntents apart, because Android treats PendingIntents
                        // with the same request code and an equal intent as one and ignores their
                        // extras.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.cyteNia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyteNia.extra.TRACK_INDEX", arg);
                        playIntent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyteNia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cyteNia.extra.PLAYLIST_MANAGER_PREFIX", Audio600745_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.cyteNia.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load the saved JSON file, along with the manager's action
                        // prefix and the playlist id.
                        Intent loadIntent = Audio600745_PlaylistManager.createLoadIntent(this, "Audio600745_playlist.json");
                        int loadReqCode = RequestCodes.next();
                        PendingIntent loadPending = PendingIntent.getService(this, loadReqCode, loadIntent, 0);
                        playIntent.putExtra("com.cyteNia.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with autoplay set and the play PendingIntent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.cyteNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyteNia.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.cyteNia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.cyteNia.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cache-only downloads have the same remote, non-live condition but no autoplay.
            case SECTION_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(arg);
                    if ((trackItem != null) && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.cyteNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyteNia.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.cyteNia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case SECTION_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(arg);
                    if (trackItem != null) {
                        // The lookup starts in onPrepareDialog, which reads pendingItem, so
                        // pendingItem is set before the progress dialog is shown.
                        pendingItem = trackItem;
                        showDialog(PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true; any other group was already passed to the
        // superclass by the default branch.
        return true;
    }

    private void requestStoragePermission(final int requestCode, final int arg) {
        // The pending code and index are recorded first, because the rationale dialog, the
        // permission result and the settings round trip read them from the fields.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        // When the permission is already granted, the sound is set at once; on devices before API
        // 23 it is granted at install time.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the system advises showing a rationale, a dialog explains the request first. OK
            // asks for the permission, while any other button or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio600745.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(prompt, clickListener, cancelListener);
            } else {
                // The result comes back to onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm; the pending request is
        // then cleared.
        switch (requestCode) {
            case 1:
                setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(arg, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        AlertDialog dialog = builder
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A sound is set only when the first grant result is a grant; an empty result array, as
        // with an interrupted request, sets nothing. The pending request is cleared for every
        // code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int arg) {
        // Records the request, then explains that writing settings is needed before it opens the
        // system screen.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; request code 50
                        // brings the outcome back to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.cyteNia");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(prompt, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata details) {
        // Clearing the pending lookup first means a later onPrepareDialog of the progress dialog
        // finds nothing to fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted so that it runs on the handler's main thread, whatever
            // thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_GETTING_TRACK_INFO);
                    // details is compared by reference with the shared empty instance; only real
                    // metadata fills in the song title and the stream statistics.
                    if ((details != null) && (details != TrackMetadata.empty())) {
                        String nl = System.getProperty("line.separator");
                        // A song title is placed under the track title after a blank line: track A
                        // with song B gives A, two line separators, then B.
                        if (details.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + details.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block reads online when streamStatus is non-zero and offline
                        // for 0. It is followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(details.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, details.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so their sections stay hidden in
                    // refreshTrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that the refreshTrackInfo call in
                    // onPrepareDialog draws the new values.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI counts as not new, and so does one equal to lastBadHtml.
        boolean isNew = (html != null) && !html.equals(lastBadHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are built once per id and reused by later showDialog calls until
        // removeDialog discards them.
        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is no longer
                                // recorded as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a managed dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                refreshTrackInfo();
                break;
            case PROGRESS_GETTING_TRACK_INFO: {
                // The progress dialog starts the lookup for pendingItem, and the kind of task
                // depends on the track.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose URI isn't the remembered lastBadHtml has its page
                    // fetched by HtmlMetadataTask. A stream whose URI equals it goes straight to
                    // the info dialog with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            HtmlMetadataTask streamTask = new HtmlMetadataTask(new Audio600745_TrackDownloadListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    MetadataTask.Listener listener = new Audio600745_TrackInfoLoadListener(this, item);
                    // Assets are read through a file descriptor under the playlist's asset folder.
                    // For example, folder sounds with URI a.mp3 opens sounds/a.mp3, while a null
                    // or empty folder opens a.mp3.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.assetFolder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset can't be opened, the lookup is cleared and
                            // Audio600745_ShowTrackDetailsTask is posted for the item instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio600745_ShowTrackDetailsTask(this, item));
                            }
                            return;
                        }
                    }
                    // Any other track has its URI read by RemoteMetadataTask.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item, for example after a cancelled lookup, the progress
                // dialog is removed and the lookup reported as failed.
                if (handler != null) {
                    handler.post(new Audio600745_TrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    /**
     * Puts the track info into the info dialog's views.
     */
    private void refreshTrackInfo() {
        // Nothing is drawn unless the dialog is meant to be showing and its content view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title string.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            View divider;
            View line;
            TextView text;
            String fromString;
            View heading;
            // Each section below follows one pattern: the heading, divider line and text are shown
            // when the value is non-empty and set to GONE otherwise, so an empty field leaves no
            // blank heading. In the artist section, the heading view is held in divider.
            divider = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            fromString = trackInfoArtist;
            if ((fromString != null) && (fromString.length() > 0)) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            fromString = trackInfoAlbum;
            if ((fromString != null) && (fromString.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            fromString = trackInfoYear;
            if ((fromString != null) && (fromString.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            fromString = trackInfoShoutcast;
            if ((fromString != null) && (fromString.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            fromString = trackInfoDescription;
            if ((fromString != null) && (fromString.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the description is laid out
                    final ScrollView svView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (svView != null) {
                        svView.post(new Runnable() {
                            @Override
                            public void run() {
                                svView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * These static entry points give other classes in the package access to the private track-info
     * methods and fields.
     */
    static void showTrackInfo(Audio600745 activity, AudioItem item, TrackMetadata details) {
        activity.showTrackInfo(item, details);
    }

    /**
     * Ends the pending lookup.
     */
    static void clearTrackInfo(Audio600745 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfo(Audio600745 activity) {
        activity.refreshTrackInfo();
    }

    /**
     * Opens the next info dialog at its top.
     */
    static void prepareTrackInfo(Audio600745 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. The result code is ignored and
        // the permission is checked again.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // With the settings permission now granted and a request still pending, the
                    // chain continues to the storage-permission step. If the permission is still
                    // missing, the request is dropped.
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, and a missing TelephonyManager counts
        // as a phone.
        boolean isPhone = (tm == null) || (tm.getPhoneType() != 0);
        return isPhone;
    }

    private void setAsSound(int arg, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone for ringtones. The first failure shows a toast and stops.
        boolean isMounted = isExternalStorageMounted();
        if (!isMounted) {
            String format = getRingtoneTypeLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, format);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(arg)) {
            item = playlist.getItem(arg);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String format = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, format), Toast.LENGTH_LONG).show();
            return;
        }
        boolean isPhone = isPhone();
        if (!isPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the asset folder and the sound type; its outcome
        // is broadcast to the actions that SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.cyteNia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeLabel(int type) {
        String ringtoneType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have labels, and any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return ringtoneType;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever of the three are present. Title T
        // with artist A and year Y gives T (A, Y), title T with only album B gives T (B), and a
        // bare title stays T.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The URI is appended after a space only when the item has a title and allows
                // sharing its URI; an untitled item is described by its URI alone.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Every result, empty or not, is wrapped in the listening_to format.
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play sends the playlist's current index to the service, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackNum = (playlist != null) ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.cyteNia.extra.TRACK_INDEX", trackNum);
                play.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it is playing this playlist; otherwise
            // they only move the local current index and redraw the rows.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void showRefreshItem() {
        // With the menu item present, its icon becomes the progress layout; before the menu
        // exists, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerState() {
        // The seek bar is looked up afresh each time; without one, nothing in the controls is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active controls are drawn only when the service is playing this playlist; otherwise
            // the idle state is drawn.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is rewritten when the title view was dropped, when no text is
                    // known, or when it shows the no_track placeholder; otherwise the title
                    // already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setStatusText(title);
                    }
                    // A position or duration of -1 means unknown and shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeCurrent(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setTimeCurrent(time);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTimeTotal(time);
                    } else {
                        String time = "0:00";
                        setTimeTotal(time);
                    }
                    // While the service is playing, the once-a-second progress updater is started.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. A user drag seeks the service only
                // while it still plays this playlist, and the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            boolean isCurrent = isPlayingCurrentPlaylist();
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setTimeCurrent(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            } else {
                // Idle state: a disabled bar at 0, the play button showing, 0:00 for both times
                // and the no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                String time = "0:00";
                setTimeCurrent(time);
                time = "0:00";
                setTimeTotal(time);
                setStatusText(getString(R.string.no_track));
                // Stops the blinker and leaves the time label visible.
                startBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the named JSON file subject to the age limit in milliseconds, and it
        // answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.cyteNia.Audio600745.PlaylistManager.action.LOAD", null, this, Audio600745_PlaylistManager.class);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio600745_playlist.json");
        intent.putExtra("com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cyteNia.Audio600745.PlaylistManager.action.SAVE", null, this, Audio600745_PlaylistManager.class);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio600745_playlist.json");
        // The manager receives the playlist through its static setter before the SAVE action
        // starts.
        Audio600745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only when the service is playing this playlist. For example,
        // while the service plays another list, play is shown even though isPlaying is true.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton _button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (_button != null) {

            // SEQUENTIAL shows the shuffle icon in activeTint; SHUFFLE keeps the current drawable
            // and switches to normalTint.
            switch (mode) {
                case SEQUENTIAL:
                    _button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    _button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    _button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    _button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    _button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {

            // OFF shows the repeat icon in activeTint, and ONE_TRACK shows the repeat-one icon in
            // normalTint.
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS ends with
                    // normalTint and differs from ONE_TRACK only by its icon.
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Built once with empty text, then given each message in turn.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void setTimeTotal(String text) {
        // The time labels and the title view are found on first use and then cached.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists, so it can still be saved and
        // compared.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlink() {
        // Needs both the blinker and a cached time label; before setTimeCurrent has found the
        // label, nothing happens.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist syncList) {
        // When the service has no list, the new list is handed over as it is; otherwise the
        // current track is carried across first.
        if ((audioService != null) && (syncList != null)) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // When the service's list matches the old local playlist, the index search is
                // skipped. When it matches neither that nor the new list, the method returns and
                // the service keeps its list.
                if (!svcList.matches(playlist)) {
                    boolean match = svcList.isSameAs(syncList);
                    if (!match) {
                        return;
                    }
                    // The service's current index is kept if that row is the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI; for example, an item playing at index 3 that sits
                    // at index 5 in the new list makes 5 current.
                    int matchIndex = svcList.getCurrentIndex();
                    AudioItem matchItem = null;
                    boolean isMatch = false;
                    if (matchIndex != -1) {
                        matchItem = svcList.getItem(matchIndex);
                        isMatch = AudioItem.areSame(matchItem, audioService.getCurrentItem());
                    }
                    if (!isMatch) {
                        matchItem = audioService.getCurrentItem();
                        if (matchItem != null) {
                            matchIndex = syncList.indexOf(matchItem);
                            if (matchIndex == -1) {
                                matchIndex = syncList.indexOfSource(matchItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    // An index that wasn't found (-1) or is out of range leaves the new list's
                    // current index as it is.
                    if (syncList.isValidIndex(matchIndex)) {
                        syncList.setCurrentIndex(matchIndex);
                    }
                }
                // The new list takes on the service's playback state before it replaces the
                // service's list with start offset 0.
                syncList.state = audioService.getState();
            }
            audioService.setPlaylist(syncList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's broadcasts, and ignores each one unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cyteNia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.cyteNia.extra.STATE");
                    intent.getIntExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that isn't a PlaybackState constant,
                    // including when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Playing refreshes everything and shows the pause button. Paused shows
                        // play and starts the blinking label. Stopped resets the bar and time and
                        // blanks a real title. Preparing shows the upcoming track's text along
                        // with the pause button.
                        case Playing:
                            refreshPlayerState();
                            updatePlayButtons(true);
                            startBlink();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.startBlinking();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayButtons(false);
                            startBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String trackName = audioService.getNowPlayingText();
                                setStatusText(trackName);
                            }
                            updatePlayButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                    }
                    // The rows are redrawn after every state change so that they reflect the new
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyteNia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when it is missing.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.cyteNia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setTimeCurrent(time);
                    }
                } else if ("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyteNia.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. A non-empty text that arrives while
                    // stopped, with a real title already shown, blanks the title instead.
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if ("com.cyteNia.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String msg = intent.getStringExtra("com.cyteNia.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyteNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyteNia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is worked out before the local playlist is replaced. It is true when
                // the service exists and either has no list or holds the same playlist as the old
                // local one.
                boolean needUpdate = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    needUpdate = false;
                }
                // The modes are read before the swap and written onto the new list, so the user's
                // choices survive the load.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list;
                list = Audio600745_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter updates, so an auto-play in
                    // updatePlaylistAdapter compares against the service's new list.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    // A loaded list is saved back through the manager straight away.
                    savePlaylist();
                    // A service that was following the old list is switched to the new one with
                    // start offset 0.
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                        blinker.startBlinking();
                    }
                }
            } else if ("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needUpdate = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    needUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio600745_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden once expansion finishes, whether or not the manager
                // supplied a list.
                hideRefreshItem();
            } else if ("com.cyteNia.Audio600745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyteNia.Audio600745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = i.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must be a PlaylistStatus constant, or valueOf throws. Only
                    // an expansion error hides the spinner, and load and save errors are ignored.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns a Boolean telling whether any cache record changed,
     * and onPostExecute redraws the rows when one did and the task wasn't cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio600745 activity;

        @Override
        protected final void onPostExecute(Object booleanResult) {
            // The value is unboxed from the Boolean that doInBackground returns.
            boolean changed = (Boolean) booleanResult;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly.
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a bound cache service nothing is checked, and false is returned.
            if ((list != null) && (activity.audioCacheService != null)) {
                // doDelete must be true for a file to count as present, so when it is false each
                // tracked record flagged as cached is marked not downloaded.
                boolean doDelete = CacheSettings.isCacheAvailable();
                // When this setting is on, tracks left QUEUED are downloaded again.
                boolean clearQueued = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist; otherwise each row is
                    // compared with AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            // Only records that the cache service already tracks are corrected.
                            if (activity.audioCacheService.isTracked(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                // A record flagged as cached whose file is missing is marked not
                                // downloaded. A DOWNLOADED record not flagged as cached is set
                                // downloaded if its file exists and set to NONE otherwise; the
                                // file path comes from getCachePath with the record's file name.
                                if (cacheItem.cached) {
                                    boolean onStorage = doDelete && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!onStorage) {
                                        activity.audioCacheService.setDownloaded(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean onStorage = doDelete && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (onStorage) {
                                        activity.audioCacheService.setDownloaded(from, true);
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (clearQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that isn't the service's
                                    // current track becomes STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused, and a stopped service
                            // leaves it unchanged. For example, a current track being streamed
                            // becomes STREAMING.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(from, newState);
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    changed = true;
                                    activity.audioCacheService.setStatus(from, newState);
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (!activity.audioCacheService.isTracked(from)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getItem(from);
                            boolean shouldFix = true;
                            if (cacheItem.cached) {
                                boolean onStorage = doDelete && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                boolean needFix = !onStorage;
                                if (needFix) {
                                    activity.audioCacheService.setDownloaded(from, false);
                                } else {
                                    shouldFix = false;
                                }
                                changed = changed || shouldFix;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean onStorage = doDelete && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (onStorage) {
                                    activity.audioCacheService.setDownloaded(from, true);
                                } else {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                }
                                // shouldFix is still true in this branch, so any DOWNLOADED record
                                // counts as a change.
                                changed = changed || shouldFix;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result is boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
